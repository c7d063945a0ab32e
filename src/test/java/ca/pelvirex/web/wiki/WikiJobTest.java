/*
 * Starts WebService in a temporary site with sheets under var/wiki and checks what the wiki pages
 * show to an anonymous visitor and to the logged-in administrator. Setup writes three sheets, sets
 * the administrator password, starts the server and keeps the login cookies in admin. Requests
 * never follow redirects, so form posts to WikiService can be checked for their 301 and Location.
 * Later tests cover permissions written into sheets, the server's open files, a failed overwrite
 * and a folder index read directly.
 */
package ca.pelvirex.web.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.java;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.start;
import static ca.pelvirex.Jobs.write;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wiki job: WebService serves html/wiki/index.page over the sheets in var/wiki, to a visitor and to the
 * administrator, who edits sheets and makes folders through the page's forms (posted to /svc).
 */
public class WikiJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static Process server;
	private static String base, admin = "";

	private static final String SVC = "/svc/ca.pelvirex.web.wiki.WikiService";

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot();
		for (String p : new String[] {"var/site", "lib/xsl", "html/wiki", "html/js", "html/css"}) {
			copy(p, dir);
		}
		write(dir, "is.initialized", "");
		// The value of @description is what the index page is expected to show as the description.
		write(dir, "var/wiki/index", "@description(Start here)\nThe wiki's own index sheet\n");
		write(dir, "var/wiki/intro", "Hello wiki\nline two\n");
		write(dir, "var/wiki/manuals/index", "@description(How-tos)\n");
		// Set in this test's own JVM, where the last test builds WikiServiceImpl directly.
		System.setProperty("ca.pelvirex.web.wiki.WikiServiceImpl.rootDir", new File(dir, "var/wiki").getPath());
		start(java(dir, "ca.pelvirex.web.WebService", "--admin-pass"), "secret1\nsecret1\n").waitFor();
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		server = serve(dir, "", "ca.pelvirex.web.WebService", "-b", "127.0.0.1", "-p", "" + port, "--quick");
		// Joins the name=value part of each Set-Cookie into one Cookie header value, each pair
		// followed by a semicolon and a space.
		admin = request("/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1", null, "")
				.getHeaderFields().get("Set-Cookie").stream().map(c -> c.split(";")[0]).reduce("", (a, c) -> a + c + "; ");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** A GET, or a POST of the form's fields (name, value, name, value…) as a browser sends them. */
	private static HttpURLConnection request(String path, String cookies, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so callers can read the 301 status and Location header
		// themselves.
		c.setInstanceFollowRedirects(false);
		if (cookies != null) {
			c.setRequestProperty("Cookie", cookies);
		}
		// With fewer than two form entries the request stays a GET. Otherwise the body is
		// name=value pairs joined by &, with values URL-encoded in UTF-8.
		if (form.length > 1) {
			String body = "";
			for (int i = 0; i < form.length; i += 2) {
				body += (i > 0 ? "&" : "") + form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8);
			}
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Sends the request here, so the returned connection already holds the status and headers.
		c.getResponseCode();
		return c;
	}

	private static String page(String path, String cookies) throws Exception {
		HttpURLConnection c = request(path, cookies);
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Posts a form as the administrator; @return where it sends the browser. */
	private static String post(String... form) throws Exception {
		HttpURLConnection c = request(SVC, admin, form);
		assertEquals(301, c.getResponseCode());
		// The base URL is stripped so the redirect target compares as a plain path.
		return c.getHeaderField("Location").replace(base, "");
	}

	@Test
	public void visitorsReadTheIndexAndSheetsAndTheAdministratorEditsAndMakesFolders() throws Exception {
		// A folder URL redirects to its index page; any session id appended to the path is cut off
		// before comparing.
		assertEquals("/wiki/index.page", request("/wiki/", null).getHeaderField("Location").replaceAll(";jsessionid=.*", ""));
		String index = page("/wiki/index.page", null);
		assertTrue(index, index.contains("<p class=\"description\">Start here</p>") && index.contains("<a href=\"/wiki/intro\">intro</a>"));
		String sheet = page("/wiki/intro", null);
		assertTrue(sheet, sheet.contains("<pre class=\"sheet\">Hello wiki\nline two\n</pre>"));
		// Visitors get no edit form; the administrator does, as the next check shows.
		assertFalse(sheet, sheet.contains("<form"));
		String missing = page("/wiki/no/such", null);
		assertTrue(missing, missing.contains("<p class=\"not-found\">Not found</p><pre class=\"sheet\">There is no sheet named \"no/such\".</pre>"));

		assertTrue(page("/wiki/intro", admin).contains("<form accept-charset=\"UTF-8\" action=\"" + SVC + "\" class=\"edit-sheet\""));
		// Text in several scripts checks that both the form post and the rendered page keep UTF-8
		// intact.
		String text = "Grüße, Ελληνικά, 日本語 — €\nline two";
		assertEquals("/wiki/intro", post("exec", "updateWiki(String,String,String)", "name", "intro", "body", text, "permission", "",
				"redirect", "/wiki/intro"));
		// On the page, a newline follows the text even though the posted body ends without one.
		assertTrue(page("/wiki/intro", null).contains("<pre class=\"sheet\">" + text + "\n</pre>"));

		assertEquals("/wiki/docs/more", post("exec", "mkdir(String)", "name", "docs/more"));
		// A new folder lists as (empty) and appears in its parent's listing with a trailing slash.
		assertTrue(page("/wiki/docs/more", admin).contains("<h1 class=\"wiki\">Wiki: /docs/more/</h1><ul class=\"wiki\"><li>(empty)</li></ul>"));
		assertTrue(page("/wiki/docs/", null).contains("<a href=\"/wiki/docs/more/\">more/</a>"));
	}

	@Test
	public void aSheetWrittenWithAPermissionIsListedOnlyToUsersWhoHoldIt() throws Exception {
		String perm = "ca.pelvirex.web.wiki.WikiService.edit";
		post("exec", "updateWiki(String,String,String)", "name", "team/secret", "body", "For editors", "permission", perm, "redirect", "/wiki/team/");
		post("exec", "updateWiki(String,String,String)", "name", "team/open", "body", "For all", "permission", "", "redirect", "/wiki/team/");
		// A sheet's permission is stored as a first @permission line ahead of the body, with no
		// trailing newline added.
		assertEquals("@permission(" + perm + ")\nFor editors", Files.readString(new File(dir, "var/wiki/team/secret").toPath()));

		String visitor = page("/wiki/team/", null);
		assertTrue(visitor, visitor.contains("/wiki/team/open") && !visitor.contains("/wiki/team/secret"));
		assertTrue(page("/wiki/team/", admin).contains("<a href=\"/wiki/team/secret\">secret</a>"));
		String edit = page("/wiki/team/secret", admin);
		assertTrue(edit, edit.contains("<pre class=\"sheet\">For editors\n</pre>") && edit.contains("value=\"" + perm + "\""));
	}

	@Test
	public void savingAndReadingSheetsLeavesNoWikiFileOpen() throws Exception {
		post("exec", "updateWiki(String,String,String)", "name", "notes", "body", "Some notes", "permission", "", "redirect", "/wiki/notes");
		for (int i = 0; i < 3; i++) {
			assertTrue(page("/wiki/notes", null).contains("<pre class=\"sheet\">Some notes\n</pre>"));
		}
		String wiki = new File(dir, "var/wiki").getCanonicalPath();
		// Lists the server process's open descriptors through /proc, so this check needs Linux.
		// After the saves and reads, none may resolve to a path under the wiki folder.
		for (File fd : new File("/proc/" + server.pid() + "/fd").listFiles()) {
			String open = fd.getCanonicalPath();
			assertFalse(open, open.startsWith(wiki));
		}
	}

	@Test
	public void aSheetThatCannotReplaceWhatIsThereIsNotReportedSaved() throws Exception {
		// guides is already a folder here, so saving a sheet named guides must fail with 500 and
		// leave no guides.write file behind.
		write(dir, "var/wiki/guides/first", "The first guide\n");
		HttpURLConnection c = request(SVC, admin, "exec", "updateWiki(String,String,String)", "name", "guides", "body", "Guides", "permission", "",
				"redirect", "/wiki/guides");
		assertEquals(500, c.getResponseCode());
		assertFalse(new File(dir, "var/wiki/guides.write").exists());
	}

	@Test
	public void aFolderIndexGivesItsNameAndDescription() throws Exception {
		// Reads the manuals folder's index through the service in this JVM, without going over
		// HTTP.
		WikiIndex index = new WikiServiceImpl().getIndex("manuals");
		assertEquals("manuals|How-tos", index.getName() + "|" + index.getDescription());
	}
}
