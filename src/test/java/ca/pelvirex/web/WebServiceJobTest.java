package ca.pelvirex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import test.ca.pelvirex.web.SampleWebService;

/**
 * The web server job: WebService, started in a temporary working directory on a scratch html base,
 * serves files, listings, themed images, CSS and the captcha over HTTP, HTTPS and AJP, with the
 * setup redirect, .beaccess checks and the host filter. Tests run in name order: "a" is the fresh
 * install.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServiceJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static Process server;
	private static int port, sslPort, ajpPort;
	private static String cookies = "";
	private static String adminPassOut;
	private static int adminPassMismatchExit;

	private static ProcessBuilder java(String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dca.pelvirex.repository.RepositoryManager.url=jdbc:derby:database/derbydb;create=true"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	private static Process start(String stdin, ProcessBuilder pb) throws IOException {
		Process p = pb.start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		return p;
	}

	private static void write(String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot();
		Files.createDirectories(new File(dir, "var/site").toPath());
		Files.copy(new File("var/site/dir.xsl").toPath(), new File(dir, "var/site/dir.xsl").toPath());
		write("www/a.txt", "A");
		write("www/sub/b.txt", "B");
		write("www/withindex/index.html", "<p>index</p>");
		write("www/style.css", "h1{}");
		write("www/style.custom.css", "h2{}");
		write("www/images/captcha.jpg", "not the captcha");
		write("www/logo.png", "plain");
		write("www/logo.default.png", "themed");
		write("www/pic.firefox.png", "firefox");
		write("www/private/.beaccess", "permission=ca.pelvirex.web.Private.view");
		write("www/private/c.txt", "C");
		write("www/private/deeper/d.txt", "D");
		write("www/open/.beaccess", "# no permission named");
		write("www/open/e.txt", "E");

		adminPassMismatchExit = start("one1\ntwo2\n", java(WebService.class.getName(), "--admin-pass")).waitFor();
		Process p = start("secret1\nsecret1\n", java(WebService.class.getName(), "--admin-pass"));
		adminPassOut = new String(p.getInputStream().readAllBytes());
		p.waitFor();

		port = freePort();
		sslPort = freePort();
		ajpPort = freePort();
		// keytool makes the missing keystore and asks for its owner's name: localhost, five blanks, yes
		server = start("localhost\n\n\n\n\n\nyes\n", java(WebService.class.getName(), "-b", "127.0.0.1", "-p", "" + port,
				"-h", "www/", "--accept", "www.example.org", "--quick", "--ssl", "--ssl-port", "" + sslPort, "--ssl-keystore",
				"etc/ssl/ks", "--ssl-keystore-password", "secret12", "--ajp", "--ajp-port", "" + ajpPort)
				.redirectOutput(new File(dir, "server.log")));
		File log = new File(dir, "server.log");
		for (int i = 0; i < 600 && !Files.readString(log.toPath()).contains("waiting for connections"); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static HttpURLConnection get(String path, String userAgent) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", userAgent);
		c.setRequestProperty("Cookie", cookies);
		for (String set : c.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<String>())) {
			cookies += set.split(";")[0] + "; ";
		}
		return c;
	}

	/** The status, the content type and the body of a GET. */
	private static String fetch(String path, String userAgent) throws IOException {
		HttpURLConnection c = get(path, userAgent);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + c.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	private static String fetch(String path) throws IOException {
		return fetch(path, "curl");
	}

	private static String location(String path) throws IOException {
		HttpURLConnection c = get(path, "curl");
		return c.getResponseCode() + " " + c.getHeaderField("Location").replaceAll(";jsessionid=.*", "");
	}

	@Test
	public void a_beforeSetupOnlyImagesCssAndScriptsAreServedAndTheRestGoesToTheSetupPage() throws Exception {
		assertEquals("301 /admin/setup/security.page", location("/a.txt"));
		assertTrue(fetch("/style.css").startsWith("200 text/css"));
		write("is.initialized", "");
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
			Process p = java(main[0], "--help").start();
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
		assertTrue(fetch("/").contains("<img alt=\"\" src=\"/images/icons/folder-closed.png\" border=\"0\">private/</a>"));
		assertEquals("404 text/html No such file: <b>/sub/nothing.txt</b>", fetch("/sub/nothing.txt"));
	}

	@Test
	public void handlersAreTriedByPosition() throws Exception {
		assertEquals("200 text/css h1{}\n\n\n/* custom css inserted from: www/style.custom.css */\n\nh2{}\n", fetch("/style.css"));
		assertEquals("200 text/html <p>index</p>", fetch("/withindex"));
		String captcha = fetch("/images/captcha.jpg");
		assertTrue(captcha, captcha.startsWith("200 image/jpeg \u00ff\u00d8"));
	}

	@Test
	public void imagesComeInTheThemeAndUserAgentVariant() throws Exception {
		assertEquals("200 image/png themed", fetch("/logo.png"));
		assertEquals("200 image/png firefox", fetch("/pic.png", "Mozilla/5.0 Firefox/115.0"));
		assertTrue(fetch("/pic.png").startsWith("404"));
	}

	@Test
	public void beaccessPermissionsSendTheAnonymousUserToLoginAndLetTheAdministratorThrough() throws Exception {
		assertEquals("301 /admin/security/login.page", location("/private/c.txt"));
		assertEquals("301 /admin/security/login.page", location("/private/deeper/d.txt"));
		assertEquals("200 text/plain E", fetch("/open/e.txt"));
		assertEquals(200, get("/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1",
				"curl").getResponseCode());
		assertEquals("200 text/plain D", fetch("/private/deeper/d.txt"));
	}

	@Test
	public void otherHostsAreRefusedAndHttpsAndAjpAnswer() throws Exception {
		assertEquals("HTTP/1.1 200 OK", statusLine(new Socket("127.0.0.1", port), "www.example.org"));
		assertEquals("HTTP/1.1 500 Denied to absolute url: http://evil.example.org/a.txt", statusLine(new Socket("127.0.0.1", port), "evil.example.org"));

		SSLContext ssl = SSLContext.getInstance("TLS");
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
			ajp.getOutputStream().write(new byte[] {0x12, 0x34, 0, 1, 10});
			assertEquals("[65, 66, 0, 1, 9]", Arrays.toString(ajp.getInputStream().readNBytes(5)));
		}
	}

	private static String statusLine(Socket s, String host) throws IOException {
		try (s) {
			s.getOutputStream().write(("GET /a.txt HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes()).split("\r\n")[0];
		}
	}
}
