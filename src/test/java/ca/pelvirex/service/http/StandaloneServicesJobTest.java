package ca.pelvirex.service.http;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job: StandaloneServices serves /svc in a temporary folder; a browser, curl-like clients and
 * the web Tutorial use it, anonymously and as the administrator.
 */
public class StandaloneServicesJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String base;
	private String cookies = "";

	private ProcessBuilder java(String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dca.pelvirex.repository.RepositoryManager.url=jdbc:derby:database/derbydb;create=true",
				"-DHTTPClient.cookies.hosts.accept=127.0.0.1"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true);
	}

	private String run(String stdin, String... args) throws Exception {
		Process p = java(args).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private HttpURLConnection get(String path, String userAgent) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", userAgent);
		c.setRequestProperty("Cookie", cookies);
		for (String set : c.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<String>())) {
			cookies += set.split(";")[0] + "; ";
		}
		return c;
	}

	private static String text(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void servicesAreListedDocumentedAndCalledAnonymouslyOrAfterLogin() throws Exception {
		File xsl = new File(tmp.getRoot(), "var/service");
		xsl.mkdirs();
		for (String f : new String[] {"doc.xsl", "js.xsl", "php.xsl"}) {
			Files.copy(new File("var/service", f).toPath(), new File(xsl, f).toPath());
		}
		assertTrue(run("secret1\nsecret1\n", StandaloneServices.class.getName(), "--admin-pass").contains("Password changed."));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		base = "http://127.0.0.1:" + port + "/svc/";
		Process server = java(StandaloneServices.class.getName(), "-b", "127.0.0.1", "-p", "" + port, "--quick")
				.redirectOutput(new File(tmp.getRoot(), "server.log")).start();
		try {
			for (int i = 0; i < 300; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			String ac = "test.ca.pelvirex.web.ACDemoService";
			HttpURLConnection listing = get("", "curl");
			assertEquals(200, listing.getResponseCode());
			assertTrue(text(listing).contains("<a href=\"/svc/" + ac + "\">"));
			assertTrue(text(get(ac, "Mozilla/5.0")).contains("acDemoFind(java.lang.String)"));
			assertTrue(text(get(ac, "curl")).startsWith("<result type=\"ca.pelvirex.java.spec.ServiceSpecification\">"));
			assertTrue(text(get(ac + ".js", "curl")).contains("acDemoFind: function(prefix, callback)"));

			String find = ac + "?exec=acDemoFind(String)&prefix=sm";
			assertEquals(301, get(find, "curl").getResponseCode());
			assertEquals(200, get("ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1",
					"curl").getResponseCode());
			assertTrue(text(get(find, "curl")).contains("display=\"Smith, John Q.\""));

			String tutorial = "test.ca.pelvirex.web.Tutorial";
			assertTrue(run("", tutorial, "connect", "admin", "secret1", "127.0.0.1", "" + port).contains("\t" + ac + "\n"));
			assertTrue(run("", tutorial, "exec", "admin", "secret1", "127.0.0.1", "" + port)
					.contains("People in Heresville:\n\tJohn Smith, 123 Here Cres., Heresville 910222 (180 cm)\n"));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}
}
