/*
 * Runs WebService as a separate process in a temporary site and drives its TesterService over HTTP
 * as the logged-in administrator, keeping the session cookie across calls. Class setup copies site
 * resources, writes three XSLT pages, sets the administrator password, starts the server and logs
 * in. The lettered tests share the step keys recorded by the first one. Between replays they
 * rewrite pages so that passes and failures can be forced. Answers are XML, scanned with regular
 * expressions for keys and values.
 */
package ca.pelvirex.web.test;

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
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import xsl.TimeFormat;

/**
 * The regression tester on WebService, as the administrator: a visit recorded, replayed, compared,
 * stamped and diffed. Tests run in name order: "a" records the steps the others replay.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TesterJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static Process server;
	private static String base;
	/**
	 * Holds the name=value pairs from every Set-Cookie seen, sent on each call. Entries are only
	 * ever appended.
	 */
	private static String cookies = "";
	/**
	 * Keys of the three steps recorded by the first test, reused by the later ones.
	 */
	private static String one, two, form;

	private static final String SVC = "/svc/ca.pelvirex.web.test.TesterService?exec=";

	/** A page showing its title, a part to ignore, its params and the user. */
	private static void page(String name, String title, String ignored) throws IOException {
		// The ignored text sits between test:ignore comments. Changing only that text should leave
		// a replay passing, while changing the title should fail it.
		write(dir, "html/" + name, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><h1>" + title + "</h1><p><xsl:comment>test:ignore</xsl:comment>" + ignored
				+ "<xsl:comment>/test:ignore</xsl:comment></p><p>Params: <xsl:for-each select=\"/*/params/*\"><xsl:value-of select=\"name()\"/>="
				+ "<xsl:value-of select=\".\"/>; </xsl:for-each></p><p>User: <xsl:value-of select=\"//user/name\"/></p></xsl:template></xsl:stylesheet>");
	}

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot();
		for (String p : new String[] {"var/site", "lib/xsl", "html/js", "html/css"}) {
			copy(p, dir);
		}
		write(dir, "is.initialized", "");
		page("one.page", "Page one", "first");
		page("two.page", "Page two", "");
		page("form.page", "Form", "");
		// Sets the administrator password by feeding it twice on standard input, and waits for
		// that run to finish before the server is started.
		start(java(dir, "ca.pelvirex.web.WebService", "--admin-pass"), "secret1\nsecret1\n").waitFor();
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		server = serve(dir, "", "ca.pelvirex.web.WebService", "-b", "127.0.0.1", "-p", "" + port, "--quick");
		// Logs in once; call stores the session cookie this sets, and every later request sends
		// it.
		call("/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1", null);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** A GET (post null) or form POST in the administrator's session; the body. */
	private static String call(String path, String post) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestProperty("Cookie", cookies);
		if (post != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
		}
		// Each Set-Cookie value is cut at its first semicolon, keeping name=value and dropping
		// attributes such as Path.
		for (String set : c.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<String>())) {
			cookies += set.split(";")[0] + "; ";
		}
		// Error statuses give no input stream, so the error body is read instead.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Calls a TesterService method; args are name, value pairs. */
	private static String svc(String sig, String... args) throws IOException {
		String path = SVC + sig;
		for (int i = 0; i < args.length; i += 2) {
			// Values are URL-encoded but names are added as given, so names must need no encoding.
			path += "&" + args[i] + "=" + URLEncoder.encode(args[i + 1], "UTF-8");
		}
		return call(path, null);
	}

	private static List<String> all(String regex, String in) {
		List<String> found = new ArrayList<String>();
		// Collects capture group 1 of every match in order, so each regex passed in needs exactly
		// one capturing group.
		for (Matcher m = Pattern.compile(regex).matcher(in); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}

	private static String key(String xml) {
		// Returns the first key attribute in the answer and throws IndexOutOfBoundsException if
		// there is none.
		return all("key=\"(\\d+)\"", xml).get(0);
	}

	private static String run(String step) throws IOException {
		return svc("runTest(Object)", "key", step);
	}

	/** Whether the run (not the expected result within it) passed. */
	private static boolean passed(String result) {
		// The first <passed> tag must be the one holding true, and there must be no error element.
		// A nested expected result with its own passed tag is therefore ignored. With no passed
		// tag at all, both indexes are -1, so only the error check decides.
		return result.indexOf("<passed>") == result.indexOf("<passed>true</passed>") && !result.contains("<error>");
	}

	private static String expected(String step) throws IOException {
		// The key of the step's expected result, taken from the expected element that getTest
		// returns.
		return all("<expected key=\"(\\d+)\"", svc("getTest(Object)", "key", step)).get(0);
	}

	@Test
	public void a_pagesAreRecordedWithHeadersAndPostParamsButNotStaticFilesOrServices() throws Exception {
		// Only the page requests between start and stop should be recorded. The CSS file, the
		// getTests service call and the page fetched after stopping are the cases that must be
		// left out.
		svc("startRecording()");
		call("/one.page", null);
		call("/two.page?x=1&y=zz", null);
		call("/css/page.css", null);
		svc("getTests()");
		call("/form.page", "name=Bob");
		svc("stopRecording()");
		call("/one.page?after=stop", null);

		String tests = svc("getTests()");
		// The ampersand appears as &amp; because the names are read straight out of the XML text.
		assertEquals(tests, List.of("/one.page", "/two.page?x=1&amp;y=zz", "/form.page"),
				all("type=\"ca.pelvirex.web.test.TestStepImpl\">\\s*<name>([^<]*)", tests));
		List<String> keys = all("key=\"(\\d+)\" type=\"ca.pelvirex.web.test.TestStepImpl\"", tests);
		one = keys.get(0);
		two = keys.get(1);
		form = keys.get(2);
		String post = svc("getTest(Object)", "key", form);
		assertTrue(post, post.contains("<method>POST</method>"));
		assertEquals(post, List.of("name"), all("TestParamImpl\">\\s*<name>([^<]*)", post));
		assertTrue(post, post.contains("<value>Bob</value>"));
		// The recorded POST keeps its request headers, including Host and the form Content-Type
		// that HttpURLConnection sends with a body.
		assertTrue(post, all("TestHeaderImpl\">\\s*<name>([^<]*)", post).containsAll(List.of("Host", "Content-Type")));
		assertTrue(tests, tests.contains("<user>admin</user>"));
	}

	@Test
	public void b_aReplayPassesAsTheCallerIgnoresMarkedPartsAndFailsOnAChangeThatTheDiffShows() throws Exception {
		// Replays every step once; since no page has changed yet, each must match its recorded
		// result.
		svc("runTests()");
		for (String step : List.of(one, two, form)) {
			assertTrue(step, passed(svc("getLastRun(Object)", "key", step)));
		}
		String html = svc("getResultStream(Object)", "key", key(svc("getLastRun(Object)", "key", form)));
		assertTrue(html, html.contains("Params: name=Bob;") && html.contains("User: admin"));

		// Changing only the ignored text still passes; changing the title afterwards makes the
		// replay fail.
		page("one.page", "Page one", "second");
		assertTrue(passed(run(one)));
		page("one.page", "Page 1", "second");
		String failed = run(one);
		assertFalse(failed, passed(failed));
		// Diffs the expected result against the failed run. Both sides show [IGNORED] for the
		// marked part, so the hunk differs only in the title.
		String diff = svc("getResultDiff(Object,Object)", "from", expected(one), "to", key(failed));
		assertTrue(diff, diff.contains("\n@@ -1,3 +1,3 @@\n"));
		assertTrue(diff, diff.matches("(?s).*\n-<html>[^\n]*>Page one</h1><p[^>]*>\\[IGNORED\\]</p>.*"));
		assertTrue(diff, diff.matches("(?s).*\n\\+<html>[^\n]*>Page 1</h1><p[^>]*>\\[IGNORED\\]</p>.*"));
	}

	@Test
	public void c_stampingMakesTheChangeExpectedAndDropsOlderRuns() throws Exception {
		String failed = run(one);
		// Stamping makes the failed run the expected result and leaves it as the only run in the
		// step's history.
		svc("stampAsExpected(Object)", "key", key(failed));
		assertEquals(key(failed), expected(one));
		assertEquals(List.of(key(failed)), all("<item key=\"(\\d+)\"", svc("getTestHistory(Object)", "key", one)));
		String next = run(one);
		assertTrue(passed(next));
		// A run fetched by its own key reports the same key back.
		assertEquals(key(next), key(svc("getTestRun(Object)", "key", key(next))));

		page("two.page", "Page 2", "");
		assertFalse(passed(run(two)));
		svc("stampAll()");
		svc("runTests()");
		for (String step : List.of(one, two, form)) {
			assertTrue(step, passed(svc("getLastRun(Object)", "key", step)));
		}

		// List arguments are posted as a count plus numbered parameters, each an XML element with
		// a matching _type class name.
		svc("removeTestRuns(List)", "runs_num", "1", "runs1", "<r key=\"" + key(next) + "\"/>", "runs1_type", TestResultImpl.class.getName());
		assertFalse(svc("getTestHistory(Object)", "key", one).contains("key=\"" + key(next) + "\""));
		svc("addTest(TestStep)", "test", "<t><name>/two.page?added=1</name><url>" + base + "/two.page?added=1</url><method>GET</method></t>",
				"test_type", TestStepImpl.class.getName());
		// The added step is found among all steps by the name it was given.
		String added = all("key=\"(\\d+)\" type=\"ca.pelvirex.web.test.TestStepImpl\">\\s*<name>/two.page\\?added", svc("getTests()")).get(0);
		assertTrue(passed(run(added)));
		svc("removeTests(List)", "tests_num", "1", "tests1", "<t key=\"" + added + "\"/>", "tests1_type", TestStepImpl.class.getName());
		assertFalse(svc("getTests()").contains("added=1"));
	}

	@Test
	public void d_aReplayOfAGonePageFails() throws Exception {
		// Runs after the other lettered tests by name order, so their replays still had the form
		// page.
		new File(dir, "html/form.page").delete();
		assertFalse(passed(run(form)));
	}

	@Test
	public void everyMarkedPartIsIgnoredAndTheRestKept() {
		TestResultImpl r = new TestResultImpl(null);
		// The last close marker has no opening marker before it, so it is kept in the output.
		r.setHTML("a<!--test:ignore-->1<!--/test:ignore-->b<!--test:ignore-->2<!--/test:ignore-->c<!--/test:ignore-->");
		assertEquals("a[IGNORED]b[IGNORED]c<!--/test:ignore-->", r.getHTML());
	}

	@Test
	public void aRunsSinceCountsTheTimeElapsedOnAServerEastOfUtc() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			// 400 days, 2 hours, 5 minutes and 3 seconds before now must read as one year, one
			// month and four days plus the rest. The default zone is moved east of UTC for this
			// check and restored afterwards.
			long elapsed = (((400 * 24 + 2) * 60 + 5) * 60 + 3) * 1000L;
			assertEquals("1y 1m 4d 2h 5min 3s ago", new TimeFormat.Since(System.currentTimeMillis() - elapsed).toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
