/*
 * Starts WebService once per class as a separate Java process in a temporary folder. Before that
 * it fills the www/ base with small files and sets the admin password through two --admin-pass
 * runs. The tests then check the server's answers over HTTP, raw sockets, TLS and AJP. Tests run
 * in name order and share the fields set in startServer, so the first test sees setup mode and
 * writes is.initialized for all that follow.
 */
package ca.pelvirex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.java;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.start;
import static ca.pelvirex.Jobs.write;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import ca.pelvirex.Jobs.Browser;

import test.ca.pelvirex.web.SampleWebService;

/**
 * The web server job: WebService, started in a temporary working directory on a scratch html base,
 * serves files, listings, themed images, CSS and the captcha over HTTP, HTTPS and AJP, with the
 * setup redirect, .beaccess checks and the host filter. Tests run in name order: "a" is the fresh
 * install.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServiceJobTest {
	/**
	 * Working directory of every run; as a class rule it is removed only after stopServer has run.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static Process server;
	/**
	 * Plain HTTP, TLS and AJP ports, each taken from freePort before the server starts and passed
	 * to it by option.
	 */
	private static int port, sslPort, ajpPort;
	private static Browser browser;
	private static String adminPassOut;
	private static int adminPassMismatchExit;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot();
		copy("var/site/dir.xsl", dir);
		write(dir, "www/a.txt", "A");
		write(dir, "www/sub/b.txt", "B");
		write(dir, "www/withindex/index.html", "<p>index</p>");
		write(dir, "www/style.css", "h1{}");
		write(dir, "www/style.custom.css", "h2{}");
		write(dir, "www/images/captcha.jpg", "not the captcha");
		write(dir, "www/logo.png", "plain");
		write(dir, "www/logo.default.png", "themed");
		write(dir, "www/pic.firefox.png", "firefox");
		// This permission covers private/ and its subfolders; open/ has a .beaccess that names
		// none, so e.txt stays open to anonymous requests.
		write(dir, "www/private/.beaccess", "permission=ca.pelvirex.web.Private.view");
		write(dir, "www/private/c.txt", "C");
		write(dir, "www/private/deeper/d.txt", "D");
		write(dir, "www/open/.beaccess", "# no permission named");
		write(dir, "www/open/e.txt", "E");

		// Each run reads the password twice from its input; here the two differ, so only the exit
		// code is kept.
		adminPassMismatchExit = start(java(dir, WebService.class.getName(), "--admin-pass"), "one1\ntwo2\n").waitFor();
		// The matching password secret1 is the one the login in the .beaccess test uses.
		Process p = start(java(dir, WebService.class.getName(), "--admin-pass"), "secret1\nsecret1\n");
		adminPassOut = new String(p.getInputStream().readAllBytes());
		p.waitFor();

		port = freePort();
		sslPort = freePort();
		ajpPort = freePort();
		// keytool makes the missing keystore and asks for its owner's name: localhost, five blanks, yes
		server = serve(dir, "localhost\n\n\n\n\n\nyes\n", WebService.class.getName(), "-b", "127.0.0.1", "-p", "" + port,
				"-h", "www/", "--accept", "www.example.org", "--quick", "--ssl", "--ssl-port", "" + sslPort, "--ssl-keystore",
				"etc/ssl/ks", "--ssl-keystore-password", "secret12", "--ajp", "--ajp-port", "" + ajpPort);
		browser = new Browser("http://127.0.0.1:" + port);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Waiting lets the process end before the class rule deletes the folder it works in.
		server.destroy();
		server.waitFor();
	}

	/** The status, the content type and the body of a GET. */
	private static String fetch(String path, String userAgent) throws IOException {
		HttpURLConnection c = browser.get(path, userAgent);
		// Statuses of 400 and above carry their body on the error stream, which is how the 404
		// text is read.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// ISO-8859-1 maps each byte to one char, so binary bodies such as the captcha compare byte
		// for byte.
		return c.getResponseCode() + " " + c.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	private static String fetch(String path) throws IOException {
		return fetch(path, "curl");
	}

	private static String location(String path) throws IOException {
		HttpURLConnection c = browser.get(path, "curl");
		// Strips the session id the server may append, so the assertion sees only the path.
		return c.getResponseCode() + " " + c.getHeaderField("Location").replaceAll(";jsessionid=.*", "");
	}

	/**
	 * Name order puts a_ first, since '_' sorts before the 'd' of adminPassword; until
	 * is.initialized exists, a text file redirects to setup while CSS is still served.
	 */
	@Test
	public void a_beforeSetupOnlyImagesCssAndScriptsAreServedAndTheRestGoesToTheSetupPage() throws Exception {
		assertEquals("301 /admin/setup/security.page", location("/a.txt"));
		assertTrue(fetch("/style.css").startsWith("200 text/css"));
		// Written into the running server's folder, this file ends setup mode for this and every
		// later test.
		write(dir, "is.initialized", "");
		assertEquals("200 text/plain A", fetch("/a.txt"));
	}

	@Test
	public void adminPasswordIsSetOnlyWhenTypedTwiceTheSame() {
		assertEquals(255, adminPassMismatchExit);
		assertTrue(adminPassOut, adminPassOut.contains("Password changed.  Restart."));
	}

	@Test
	public void theDefaultPortIs8420AndTheSamples2080() throws Exception {
		for (String[] main : new String[][] {{WebService.class.getName(), "8420"}, {SampleWebService.class.getName(), "2080"}}) {
			Process p = java(dir, main[0], "--help").start();
			String usage = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.waitFor());
			assertTrue(usage, usage.contains("-p, --port <value>  (default: " + main[1] + ")"));
		}
	}

	@Test
	public void filesListingsAndMissingPaths() throws Exception {
		String listing = fetch("/sub");
		assertTrue(listing, listing.startsWith("200 text/html"));
		assertTrue(listing, listing.contains("<a href=\"/sub/b.txt\">b.txt</a>"));
		// The root listing shows folders with the closed-folder icon and a trailing slash.
		assertTrue(fetch("/").contains("<img alt=\"\" src=\"/images/icons/folder-closed.png\" border=\"0\">private/</a>"));
		assertEquals("404 text/html No such file: <b>/sub/nothing.txt</b>", fetch("/sub/nothing.txt"));
	}

	@Test
	public void handlersAreTriedByPosition() throws Exception {
		// /style.css is answered with style.css, a marker comment naming the custom file, then
		// style.custom.css.
		assertEquals("200 text/css h1{}\n\n\n/* custom css inserted from: www/style.custom.css */\n\nh2{}\n", fetch("/style.css"));
		assertEquals("200 text/html <p>index</p>", fetch("/withindex"));
		String captcha = fetch("/images/captcha.jpg");
		// The body starts with the JPEG start-of-image bytes, so a generated image is served, not
		// the text file written at setup.
		assertTrue(captcha, captcha.startsWith("200 image/jpeg \u00ff\u00d8"));
	}

	@Test
	public void imagesComeInTheThemeAndUserAgentVariant() throws Exception {
		// logo.default.png is served even though a plain logo.png exists.
		assertEquals("200 image/png themed", fetch("/logo.png"));
		assertEquals("200 image/png firefox", fetch("/pic.png", "Mozilla/5.0 Firefox/115.0"));
		// With curl no variant fits and pic.png itself does not exist, hence 404.
		assertTrue(fetch("/pic.png").startsWith("404"));
	}

	@Test
	public void beaccessPermissionsSendTheAnonymousUserToLoginAndLetTheAdministratorThrough() throws Exception {
		// The permission holds in the folder's subfolders too.
		assertEquals("301 /admin/security/login.page", location("/private/c.txt"));
		assertEquals("301 /admin/security/login.page", location("/private/deeper/d.txt"));
		assertEquals("200 text/plain E", fetch("/open/e.txt"));
		// Logging in as admin through the same browser lets the next fetch of the protected file
		// succeed.
		assertEquals(200, browser.get("/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1",
				"curl").getResponseCode());
		assertEquals("200 text/plain D", fetch("/private/deeper/d.txt"));
	}

	@Test
	public void otherHostsAreRefusedAndHttpsAndAjpAnswer() throws Exception {
		// Raw HTTP/1.0 requests set the Host header directly: the host given to --accept gets 200,
		// any other a 500 naming the absolute URL.
		assertEquals("HTTP/1.1 200 OK", statusLine(new Socket("127.0.0.1", port), "www.example.org"));
		assertEquals("HTTP/1.1 500 Denied to absolute url: http://evil.example.org/a.txt", statusLine(new Socket("127.0.0.1", port), "evil.example.org"));

		SSLContext ssl = SSLContext.getInstance("TLS");
		// These checks do nothing, so the handshake goes through with the keystore keytool made at
		// startup.
		ssl.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		assertEquals("HTTP/1.1 200 OK", statusLine((SSLSocket) ssl.getSocketFactory().createSocket("127.0.0.1", sslPort), "localhost"));

		try (Socket ajp = new Socket("127.0.0.1", ajpPort)) {
			// A five-byte packet goes to the AJP port and the first five bytes of the reply are
			// compared.
			ajp.getOutputStream().write(new byte[] {0x12, 0x34, 0, 1, 10});
			assertEquals("[65, 66, 0, 1, 9]", Arrays.toString(ajp.getInputStream().readNBytes(5)));
		}
	}

	private static String statusLine(Socket s, String host) throws IOException {
		// Closes the passed socket after reading; readAllBytes returns only once the server closes
		// the connection.
		try (s) {
			s.getOutputStream().write(("GET /a.txt HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes()).split("\r\n")[0];
		}
	}
}
