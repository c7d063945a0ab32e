/*
 * Starts the web server as a separate process on a free loopback port and checks the HTML and
 * resources it serves. The server's working directory is a temporary folder filled with the
 * committed site files plus the pages, scripts, styles and stylesheets that startServer writes.
 * Every test reads over HTTP through get, which requires status 200 and decodes the body as UTF-8.
 * Tests use find to pull one regex group out of a response, such as a generated script path that
 * they then fetch. All tests share the one server, which is destroyed after the class; one test
 * rewrites a script source, and another runs a separate JVM to list the plugins.
 */
package ca.pelvirex.web.path.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.java;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.write;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.web.path.page.obj.ClassXSLGenerator;

/**
 * The page jobs: WebService serves the committed site template, menu, home page and scripts, and
 * pages made here, from a temporary working directory.
 */
public class PageJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The server's working directory; tests write into it to change what the server serves.
	 */
	private static File dir;
	private static Process server;
	/**
	 * Scheme, loopback host and port that get puts in front of each path.
	 */
	private static String base;

	/**
	 * Opening of every stylesheet written here, left unclosed so each page can add namespace
	 * declarations or attributes before the closing bracket.
	 */
	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"";

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot();
		for (String p : new String[] {"var/site", "lib/xsl", "html/index.page", "html/js", "html/css"}) {
			copy(p, dir);
		}
		// The empty marker file that the security setup creates; the security test shows that a
		// server without it sends the first request to the setup page instead of the home page.
		write(dir, "is.initialized", "");
		// Each div exercises one tag kind and is matched by an assertion in
		// tagsShowServiceResults: an svc with an op, rendered by the people template below, which
		// itself includes sub/inc.xsl; an obj with an op; an svc with a catch for a missing key;
		// an svc without an op, rendered by the service's own stylesheet; an obj with an on
		// handler; and two stream tags whose raw XML results land in the page.
		write(dir, "html/tags.page", XSL + "><xsl:template match=\"/\">"
				+ "<div id=\"svc\"><svc sig=\"test.ca.pelvirex.service.TutorialService.getPeopleInCity(String)\" op=\"people\"><city>Heresville</city></svc></div>"
				+ "<div id=\"obj\"><obj class=\"ca.pelvirex.repository.jdbc.ClassSchemaInfo\" op=\"schemas\"/></div>"
				+ "<div id=\"catch\"><svc sig=\"doc.walkthru.AlbumService.getAlbumByKey(Object)\" op=\"album\"><key>424242</key>"
				+ "<catch exception=\"NoSuchObjectException\" op=\"noAlbum\"/></svc></div>"
				+ "<div id=\"own\"><svc sig=\"test.ca.pelvirex.service.TutorialService.getPeopleInCity(String)\"><city>Heresville</city></svc></div>"
				+ "<div id=\"on\"><obj class=\"doc.walkthru.AlbumImpl\" key=\"424242\" op=\"album\"><on exception=\"ObjectRepositoryError\" op=\"noObject\"/></obj></div>"
				+ "<div id=\"streams\"><stream sig=\"test.ca.pelvirex.service.TutorialService.getPeople()\" mime-type=\"text/html\"/></div>"
				+ "<div id=\"stream\"><stream sig=\"test.ca.pelvirex.service.TestService.echo(String,int)\" mime-type=\"text/html\">"
				+ "<message>hi</message><times>3</times></stream></div></xsl:template>"
				+ "<xsl:template match=\"people\"><ul><xsl:for-each select=\"result/*\"><li><xsl:value-of select=\"firstName\"/></li></xsl:for-each></ul>"
				+ "<include href=\"sub/inc.xsl\" op=\"included\"/></xsl:template>"
				+ "<xsl:template match=\"schemas\"><p>classes: <xsl:value-of select=\"count(result/*) &gt; 0\"/></p></xsl:template>"
				+ "<xsl:template match=\"noAlbum\"><p>no album: <xsl:value-of select=\"result/@type\"/></p></xsl:template>"
				+ "<xsl:template match=\"noObject\"><p>no object: <xsl:value-of select=\"@cause\"/></p></xsl:template></xsl:stylesheet>");
		// The service's own stylesheet, placed under src/test at the service's package path; its
		// template matches the method name and counts the result's children, giving 2.
		write(dir, "src/test/ca/pelvirex/service/TutorialService.xsl", XSL + "><xsl:template match=\"getPeopleInCity\">"
				+ "<p>in its own stylesheet: <xsl:value-of select=\"count(result/*)\"/></p></xsl:template></xsl:stylesheet>");
		// Two obj tags without an op, so each class is shown through a stylesheet made for that
		// class.
		write(dir, "html/all.page", XSL + "><xsl:template match=\"/\"><obj class=\"" + Note.class.getName() + "\"/>"
				+ "<obj class=\"ca.pelvirex.repository.jdbc.ClassSchemaInfo\"/></xsl:template></xsl:stylesheet>");
		// TestService has no stylesheet, so one is made and written beside TutorialService.xsl;
		// TutorialService does have one, but it lacks a template for getPeopleOfHeight.
		write(dir, "html/generated.page", XSL + "><xsl:template match=\"/\">"
				+ "<svc sig=\"test.ca.pelvirex.service.TestService.echo(String,int)\"><message>hi</message><times>2</times></svc>"
				+ "<svc sig=\"test.ca.pelvirex.service.TutorialService.getPeopleOfHeight(int)\"><minCms>180</minCms></svc>"
				+ "</xsl:template></xsl:stylesheet>");
		// Resolved relative to the page that includes it, so params/pagePath reads tags.page.
		write(dir, "html/sub/inc.xsl", XSL + "><xsl:template match=\"included\"><p>included in <xsl:value-of select=\"params/pagePath\"/></p>"
				+ "</xsl:template></xsl:stylesheet>");
		// Calls addScript and addStyle on the render parameter through the Xalan Java extension;
		// combo.js and combo.css share the page's base name, and the test finds their content
		// combined with the added files.
		write(dir, "html/combo.page", XSL + " xmlns:java=\"http://xml.apache.org/xalan/java\"><xsl:param name=\"render\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"java:addScript($render, '/js/extra.js')\"/>"
				+ "<xsl:value-of select=\"java:addStyle($render, '/css/extra.css')\"/><h1>Combined</h1></xsl:template></xsl:stylesheet>");
		write(dir, "html/combo.js", "var comboLoaded = true;\n");
		write(dir, "html/js/extra.js", "var extra = \"first\";\n");
		write(dir, "html/combo.css", "h1 { color: green; }\n");
		write(dir, "html/css/extra.css", ".extra { margin: 2px; }\n");
		// The counter starts at 5 and is incremented twice, so it reads 7; stamp:line is a named
		// template from lib/xsl/extension/stamp.xsl, which uses EXSLT padding to produce three
		// asterisks.
		write(dir, "html/ext.page", XSL + " xmlns:counter=\"counter\" xmlns:colour=\"colour\" xmlns:stamp=\"stamp\" xmlns:java=\"http://xml.apache.org/xalan/java\">"
				+ "<xsl:param name=\"util\"/><xsl:template match=\"/\">"
				+ "<counter:init name=\"c\" val=\"5\"/><counter:incr name=\"c\"/><counter:incr name=\"c\"/>"
				+ "<p>count: <xsl:value-of select=\"counter:read('c')\"/></p><p><xsl:value-of select=\"colour:red('alert')\"/></p>"
				+ "<p>in session: <xsl:value-of select=\"java:has($util, 'none')\"/></p><xsl:call-template name=\"stamp:line\"/></xsl:template></xsl:stylesheet>");
		write(dir, "lib/xsl/extension/stamp.xsl", XSL + " xmlns:stamp=\"stamp\" xmlns:str=\"http://exslt.org/strings\">"
				+ "<xsl:template name=\"stamp:line\"><p>stamp: <xsl:value-of select=\"str:padding(3, '*')\"/></p></xsl:template></xsl:stylesheet>");
		// Three variants of one page, chosen by the user agent type of the request: sample for an
		// agent containing Sample, others for an agent that matches no type.
		write(dir, "html/ua.page", XSL + "><xsl:template match=\"/\"><p>plain</p></xsl:template></xsl:stylesheet>");
		write(dir, "html/ua.sample.page", XSL + "><xsl:template match=\"/\"><p>sample</p></xsl:template></xsl:stylesheet>");
		write(dir, "html/ua.others.page", XSL + "><xsl:template match=\"/\"><p>others</p></xsl:template></xsl:stylesheet>");
		// Holds a non-ASCII character, which must survive the trip as UTF-8; own.custom.css is
		// served appended to it, after a comment naming that file.
		write(dir, "html/css/own.css", ".a:before { content: \"caf\u00e9\"; }\n");
		write(dir, "html/css/own.custom.css", ".b { color: red; }\n");
		// supressAll drops the site template, and exclude-result-prefixes keeps namespace
		// declarations off the output elements, so the body is exactly the two elements after the
		// doctype.
		write(dir, "html/bare.page", XSL + " xmlns:java=\"http://xml.apache.org/xalan/java\" exclude-result-prefixes=\"java xalan\">"
				+ "<xsl:param name=\"render\"/><xsl:template match=\"/\"><xsl:value-of select=\"java:supressAll($render)\"/>"
				+ "<div>one</div><p>two</p></xsl:template></xsl:stylesheet>");
		// The text parameter must come back escaped, while the script body, escaped in the
		// stylesheet source, must reach the browser as raw characters.
		write(dir, "html/echo.page", XSL + "><xsl:template match=\"/\"><p><xsl:value-of select=\"/*/params/text\"/></p>"
				+ "<script>var both = 1 &lt; 2 &amp;&amp; 3 &gt; 2;</script></xsl:template></xsl:stylesheet>");
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		// The bind address, port and --quick go to the server's main class; the process serves dir
		// until stopServer runs.
		server = serve(dir, "", "ca.pelvirex.web.WebService", "-b", "127.0.0.1", "-p", "" + port, "--quick");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting ensures the process is gone before the class rule deletes the temporary folder.
		server.waitFor();
	}

	/**
	 * Fails the test, with the path as the message, unless the status is 200, then reads the whole
	 * body as UTF-8.
	 */
	private static String get(String path, String userAgent) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestProperty("User-Agent", userAgent);
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sends a plain browser user agent for the tests that do not pick a variant.
	 */
	private static String get(String path) throws IOException {
		return get(path, "Mozilla/5.0");
	}

	/**
	 * Returns group 1 of the first match, and fails the test with the searched text when nothing
	 * matches.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in:\n" + text, m.find());
		return m.group(1);
	}

	@Test
	public void homePageIsRenderedInTheSiteTemplate() throws Exception {
		String html = get("/");
		// The page is wrapped in the site template: doctype, head, the user span showing
		// anonymous, then a comment naming the source of the content.
		assertTrue(html, html.startsWith("<!DOCTYPE HTML>\n<html><head><title>Welcome</title><link href=\"/css/page.css\""));
		assertTrue(html, html.contains("<span class=\"user\">anonymous</span></div><div id=\"content\"><!--Start content from: "));
		assertTrue(html, html.contains(">Welcome</h1>"));
		assertTrue(html, html.trim().endsWith("</div></body></html>"));
		// The combined script has a numeric name under /js/dyn. It must contain the Util namespace
		// and exactly one addEventListener, counted as the number of split pieces minus one, so
		// two pieces mean one occurrence.
		String script = get(find("<script src=\"(/js/dyn/\\d+\\.js)\"", html));
		assertTrue(script, script.contains("ca.pelvirex.util.Util={namespace:"));
		assertEquals(script, 1, script.split("addEventListener").length - 1);
	}

	@Test
	public void aPageWithoutTheTemplateLosesOnlyItsWrapper() throws Exception {
		assertEquals("<!DOCTYPE HTML>\n<div>one</div><p>two</p>", get("/bare.page").trim());
	}

	@Test
	public void tagsShowServiceResults() throws Exception {
		String html = get("/tags.page");
		assertTrue(html, html.contains("<li>John</li><li>Mary</li></ul>"));
		assertTrue(html, html.contains("<p>included in tags.page</p>"));
		assertTrue(html, html.contains("classes: true</p>"));
		assertTrue(html, html.contains("no album: ca.pelvirex.repository.NoSuchObjectException</p>"));
		assertTrue(html, html.contains("<p>in its own stylesheet: 2</p>"));
		assertTrue(html, html.contains(">no object: ca.pelvirex.repository.ObjectRepositoryError</p></div>"));
		assertTrue(html, html.contains("<firstName>Alex</firstName>"));
		assertTrue(html, html.contains("\n<string type=\"java.lang.String\">hi hi hi</string></div>"));
		// Comments are removed first so that text inside them is not counted; after that, no raw
		// svc, include or obj tag may remain.
		String tags = html.replaceAll("(?s)<!--.*?-->", "");
		assertFalse(tags, tags.contains("<svc") || tags.contains("<include") || tags.contains("<obj"));
	}

	@Test
	public void scriptsAndStylesArriveCombinedAndAreRebuiltWhenASourceChanges() throws Exception {
		String html = get("/combo.page");
		String css = get(find("<link href=\"(/css/dyn/\\d+\\.css)\"", html));
		// The styles arrive minified in this order: a rule not written by this test, then the
		// page's own sheet, then the added sheet.
		assertTrue(css, css.contains("#content{padding:1em}h1{color:green}.extra{margin:2px}"));
		String scriptPath = find("<script src=\"(/js/dyn/\\d+\\.js)\"", html);
		String script = get(scriptPath);
		// The page's own script comes first and the added script last.
		assertTrue(script, script.contains("var comboLoaded=true;var ca=") && script.endsWith("var extra=\"first\";"));

		// Changing a source must delete the combined file; the loop polls for up to ten seconds,
		// as 100 tries of 100 ms.
		write(dir, "html/js/extra.js", "var extra = \"second\";\n");
		File combined = new File(dir, "html" + scriptPath);
		for (int i = 0; i < 100 && combined.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(combined.exists());
		// The page still names the same combined path, and fetching that path rebuilds the file
		// from the new source.
		assertEquals(scriptPath, find("<script src=\"(/js/dyn/\\d+\\.js)\"", get("/combo.page")));
		assertTrue(get(scriptPath).endsWith("var extra=\"second\";"));
	}

	@Test
	public void extensionCallsRun() throws Exception {
		String html = get("/ext.page");
		assertTrue(html, html.contains(">count: 7</p>"));
		assertTrue(html, html.contains("><span style=\"color: red\">alert</span></p>"));
		assertTrue(html, html.contains(">in session: false</p>"));
		assertTrue(html, html.contains(">stamp: ***</p>"));
	}

	@Test
	public void textStaysEscapedAndScriptsStayAsWritten() throws Exception {
		// The query decodes to 1 < 2 & 3 > 2, with each + read as a space.
		String html = get("/echo.page?text=1+%3C+2+%26+3+%3E+2");
		assertTrue(html, html.contains(">1 &lt; 2 &amp; 3 &gt; 2</p>"));
		assertTrue(html, html.contains(">var both = 1 < 2 && 3 > 2;</script>"));
	}

	/** Without an op, an obj tag shows all objects of its class through the stylesheet made for the class. */
	@Test
	public void objectsOfAClassAreShownThroughItsGeneratedStylesheet() throws Exception {
		String html = get("/all.page");
		// Note's view lists only title, because secret is hidden by the annotation, and it has a
		// header row but no data rows.
		assertTrue(html, html.contains("<span><h2>PageJobTest.Note</h2><table class=\"viewAll\"><tr><th>title</th></tr></table></span>"));
		// The schema info view lists ClassSchemaInfo itself at version 1.
		assertTrue(html, html.contains("<th>class Name</th><th>version</th></tr><tr><td>ca.pelvirex.repository.jdbc.ClassSchemaInfo</td><td>1</td></tr>"));
	}

	/**
	 * Without an op or href, an svc tag of a service without a stylesheet renders through one made
	 * for the service; a stylesheet of its own gets a template for the method.
	 */
	@Test
	public void aServiceResultIsShownThroughAGeneratedTemplate() throws Exception {
		String html = get("/generated.page");
		assertTrue(html, html.contains("<table class=\"echo\"><tr><td>hi hi</td></tr></table>"));
		// The stylesheet made for TestService is written under src/test at its package path.
		assertTrue(new File(dir, "src/test/ca/pelvirex/service/TestService.xsl").isFile());
		// The template added for getPeopleOfHeight shows a header of field names, then one row per
		// result.
		assertTrue(html, html.contains("<table class=\"getPeopleOfHeight\"><tr><th>firstName</th><th>lastName</th>"));
		assertTrue(html, html.contains("</th></tr><tr><td>Alex</td><td>Morgan</td>"));
	}

	/**
	 * Only title shows in generated views; the annotation keeps secret out.
	 */
	public static class Note {
		String title;
		@ClassXSLGenerator.Hidden
		String secret;
	}

	@Test
	public void aStylesheetArrivesWholeWithItsCustomSheet() throws Exception {
		String css = get("/css/own.css");
		// The custom sheet follows the main one, after a comment ending with its file name and a
		// blank line.
		assertTrue(css, css.startsWith(".a:before { content: \"caf\u00e9\"; }\n") && css.endsWith("own.custom.css */\n\n.b { color: red; }\n"));
	}

	@Test
	public void userAgentVariantIsChosen() throws Exception {
		assertTrue(get("/ua.page", "Mozilla/5.0 Sample/1.0").contains(">sample</p>"));
		assertTrue(get("/ua.page", "Mozilla/5.0 Chrome/99").contains(">others</p>"));
	}

	@Test
	public void pluginLoaderListsTheRegisteredTagProcessorsAndPagePlugins() throws Exception {
		// Runs the plugin loader test in a separate JVM in dir, and requires exit status 0.
		Process p = java(dir, "test.ca.pelvirex.web.PluginLoaderTest").start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		String loaded = "";
		// From each line starting with Loaded:, keeps the text between " (" and the last
		// character, so a line ending in (a.b.C) contributes a.b.C followed by a space.
		for (String line : out.split("\n")) {
			if (line.startsWith("Loaded: ")) {
				loaded += line.substring(line.indexOf(" (") + 2, line.length() - 1) + " ";
			}
		}
		// The four tag processors must come before the three page plugins, in exactly this order.
		assertEquals("ca.pelvirex.web.path.page.ServiceTagProcessor ca.pelvirex.web.path.page.inc.IncludeTagProcessor "
				+ "ca.pelvirex.web.path.page.obj.ObjectTagProcessor ca.pelvirex.web.stream.StreamTagProcessor "
				+ "ca.pelvirex.web.menu.MenuPagePlugin ca.pelvirex.web.path.page.ScriptXMLPlugin ca.pelvirex.web.path.page.StyleXMLPlugin ", loaded);
	}
}
