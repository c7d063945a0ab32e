/*
 * Runs StandaloneServices as separate processes in a per-test temporary folder. The first run sets
 * the administrator password from two lines of standard input; the second serves on a free port. A
 * Browser lists services and fetches a service's page, specification and script by User-Agent. It
 * then logs in to reach a call that is refused anonymously, and the web Tutorial job connects and
 * calls over the same server. The server process is destroyed and waited for in finally, whatever
 * the assertions do.
 */
package ca.pelvirex.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.run;
import static ca.pelvirex.Jobs.serve;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.Jobs.Browser;

/**
 * The job: StandaloneServices serves /svc in a temporary folder; a browser, curl-like clients and
 * the web Tutorial use it, anonymously and as the administrator.
 */
public class StandaloneServicesJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static String text(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void servicesAreListedDocumentedAndCalledAnonymouslyOrAfterLogin() throws Exception {
		File dir = tmp.getRoot();
		copy("var/service", dir);
		// The password is typed twice on standard input; the logins below use it.
		assertTrue(run(dir, "secret1\nsecret1\n", StandaloneServices.class.getName(), "--admin-pass").contains("Password changed."));
		int port = freePort();
		Browser browser = new Browser("http://127.0.0.1:" + port + "/svc/");
		Process server = serve(dir, "", StandaloneServices.class.getName(), "-b", "127.0.0.1", "-p", "" + port, "--quick");
		try {
			String ac = "test.ca.pelvirex.web.ACDemoService";
			// The second argument is the User-Agent. curl gets machine output, while Mozilla/5.0
			// gets a page showing method signatures.
			HttpURLConnection listing = browser.get("", "curl");
			assertEquals(200, listing.getResponseCode());
			assertTrue(text(listing).contains("<a href=\"/svc/" + ac + "\">"));
			assertTrue(text(browser.get(ac, "Mozilla/5.0")).contains("acDemoFind(java.lang.String)"));
			assertTrue(text(browser.get(ac, "curl")).startsWith("<result type=\"ca.pelvirex.java.spec.ServiceSpecification\">"));
			assertTrue(text(browser.get(ac + ".js", "curl")).contains("acDemoFind: function(prefix, callback)"));

			String find = ac + "?exec=acDemoFind(String)&prefix=sm";
			// an anonymous service client is asked for its Basic credentials
			assertEquals(401, browser.get(find, "curl").getResponseCode());
			// The login goes through the same Browser, whose session then lets the refused call
			// succeed.
			assertEquals(200, browser.get("ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1",
					"curl").getResponseCode());
			assertTrue(text(browser.get(find, "curl")).contains("display=\"Smith, John Q.\""));

			// the HTTP client takes the server's session cookie without asking
			String tutorial = "test.ca.pelvirex.web.Tutorial", cookies = "-DHTTPClient.cookies.hosts.accept=127.0.0.1";
			// The -D option is passed as the first job argument, ahead of the class name and its
			// command arguments.
			assertTrue(run(dir, "", cookies, tutorial, "connect", "admin", "secret1", "127.0.0.1", "" + port).contains("\t" + ac + "\n"));
			assertTrue(run(dir, "", cookies, tutorial, "exec", "admin", "secret1", "127.0.0.1", "" + port)
					.contains("People in Heresville:\n\tJohn Smith, 123 Here Cres., Heresville 910222 (180 cm)\n"));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}
}
