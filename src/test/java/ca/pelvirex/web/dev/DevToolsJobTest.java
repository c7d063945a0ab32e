/*
 * Starts WebService with the html base www as a separate Java process, logs in as admin, and
 * drives the development service, the UI package service and pages written during the tests. Each
 * test writes its own files into the shared folder. Setup runs the Packager over html/_lib before
 * the server starts, so its generated files exist when the packager tests read them. It adds
 * www/_lib/own and a jar only afterwards, so neither is packaged. The jar goes on the server's
 * class path with a resource list, making its page a bundled one.
 */
package ca.pelvirex.web.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.run;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.Jobs.Browser;

/**
 * The developer tools on WebService with the html base www/, as the administrator: pages made and
 * mended, templates added, what the tools read, object actions, the repository export; the
 * Packager (with UIPackagePacker documenting html/_lib) and the UI packages in pages.
 */
public class DevToolsJobTest {
	/**
	 * Shared by the setup runs, the Packager and the server; removed after stopServer.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Opening of every test page: it binds the Xalan java namespace for Java calls from XPath and
	 * declares the render parameter that parts.page passes to addComponent; page() closes it.
	 */
	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
			+ " xmlns:java=\"http://xml.apache.org/xalan/java\"><xsl:param name=\"render\"/>";
	/**
	 * URL prefix for the development service; exec names a method by its signature, and its
	 * arguments follow as query parameters.
	 */
	private static final String DEV = "/svc/ca.pelvirex.web.dev.WebDevelopmentService?exec=";
	private static File dir;
	private static Process server;
	private static Browser browser;
	/**
	 * base is stripped from Location headers; packagerOut holds the Packager's console output.
	 */
	private static String base, packagerOut;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot();
		// Copies the resource trees the server and the tools read into the working folder.
		for (String p : new String[] {"var/site", "var/templates", "lib/xsl", "html/admin", "html/js", "html/css"}) {
			copy(p, dir);
		}
		// is.initialized keeps the server out of setup mode; the password is set before start, so
		// the login at the end of setup can use it.
		write(dir, "is.initialized", "");
		run(dir, "secret1\nsecret1\n", "ca.pelvirex.web.WebService", "--admin-pass");

		write(dir, "html/_lib/base/base.js", "/** Says hello. @param {String} who */\nfunction hello(who) {}\n");
		write(dir, "html/_lib/base/base.css", "body { margin: 0; }\n");
		write(dir, "html/_lib/base/core/core.js", "var core = {};\n");
		write(dir, "html/_lib/demo/demo.js", "var demo = {};\n");
		write(dir, "html/_lib/demo/widget/widget.js", "/** @constructor */\ndemo.Widget = function() {};\n");
		write(dir, "html/_lib/demo/widget/widget.css", ".widget { color: red; }\n");
		// demo requires the package base.core, and its widget component requires /js/extra.js and
		// demo.widget; these requirements shape the script order checked on parts.page.
		write(dir, "html/_lib/demo/package.xml", "<u-i-package name=\"demo\"><requires><item reqType=\"Package\" name=\"base.core\"/></requires>"
				+ "<components><item name=\"widget\"><requires><item reqType=\"JS\" name=\"/js/extra.js\"/>"
				+ "<item reqType=\"Package\" name=\"demo.widget\"/></requires></item></components></u-i-package>");
		write(dir, "html/_lib/notes/notes.css", "p { margin: 0; }\n");
		// Note has an empty description and Memo a filled one; both must survive the merge into
		// notes/package.xml.
		write(dir, "html/_lib/notes/_dynamic/jsdoc/objects.xml", "<objects><item name=\"Note\" res-type=\"JSObject\"><description/></item>"
				+ "<item name=\"Memo\" res-type=\"JSObject\"><description>A memo.</description></item></objects>");
		// Runs with empty input and writes its resource list and copied templates under out.
		packagerOut = run(dir, "", "ca.pelvirex.java.packager.Packager", "--output-dir", "out");

		write(dir, "www/_lib/own/own.js", "var own;\n");
		write(dir, "www/_lib/own/part/part.js", "var part;\n");
		// own lives under www/_lib, unlike the html/_lib packages, and its part component requires
		// demo.widget from the other base.
		write(dir, "www/_lib/own/package.xml", "<u-i-package name=\"own\"><description>mine</description>"
				+ "<resources><item name=\"own.js\" resType=\"JSFile\"/></resources><components><item name=\"part\">"
				+ "<resources><item name=\"part/part.js\" resType=\"JSFile\"/></resources>"
				+ "<requires><item reqType=\"Package\" name=\"demo.widget\"/></requires></item></components></u-i-package>");
		File jar = new File(dir, "bundle.jar");
		// resources.list names the page and the WEB-INF/ entry holds it; the tools later report it
		// as coming from the jar and can extract it into www/bundled.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("WEB-INF/resources.list"));
			out.write("www/bundled/jarred.page\n".getBytes());
			out.putNextEntry(new ZipEntry("WEB-INF/www/bundled/jarred.page"));
			out.write((XSL + "<xsl:template match=\"/\"><p>from the jar</p></xsl:template></xsl:stylesheet>").getBytes());
		}
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		// The test class path, or java.class.path when surefire sets none, is joined with the jar
		// by ':'.
		server = serve(dir, "", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")) + ":" + jar,
				"ca.pelvirex.web.WebService", "-b", "127.0.0.1", "-p", "" + port, "-h", "www", "--quick");
		browser = new Browser(base);
		// Logs in as admin; the later dev-service calls depend on this login.
		assertEquals("200", fetch("/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1")[0]);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** The status, the body and the place a redirect leads to (less the server and session). */
	private static String[] fetch(String path) throws IOException {
		HttpURLConnection c = browser.get(path, "curl");
		// Statuses of 400 and above carry their body on the error stream, which is how refused
		// updates are read.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String to = c.getHeaderField("Location");
		// Example: a Location of base + "/made.page;jsessionid=X?op=a" becomes "/made.page?op=a",
		// since [^?]* stops at the query and keeps it.
		return new String[] {"" + c.getResponseCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8),
				to == null ? null : to.replace(base, "").replaceAll(";jsessionid=[^?]*", "")};
	}

	private static String body(String path) throws IOException {
		return fetch(path)[1];
	}

	private static String location(String path) throws IOException {
		return fetch(path)[2];
	}

	/**
	 * Page bodies are sent as a query parameter, so their markup must be URL-encoded.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String page(String templates) {
		return XSL + templates + "</xsl:stylesheet>";
	}

	@Test
	public void aMissingPageIsOfferedAndMadeFromItsTemplate() throws Exception {
		// An unknown .page redirects to the creation prompt, with its path in val.
		assertEquals("/admin/dev/index.page?op=promptCreateItem&type=page&val=/made.page", location("/made.page"));
		String prompt = body("/admin/dev/index.page?op=promptCreateItem&type=page&val=/made.page");
		assertTrue(prompt, prompt.contains("<input name=\"item\" type=\"hidden\" value=\"made.page\"/>"));
		// createItem makes the page from its template and redirects to the redirect parameter.
		assertEquals("/made.page", location(DEV + "createItem(String,String)&type=page&item=made.page&redirect=/made.page"));
		assertTrue(body("/made.page").contains(">New page</h1>"));
	}

	@Test
	public void aStylesheetErrorLeadsToItsMendingAndABrokenBodyIsRefused() throws Exception {
		write(dir, "www/broken.page", page("<xsl:template match=\"/\"><xsl:bogus/></xsl:template>"));
		// An invalid XSL instruction sends the request to the mending prompt.
		assertEquals("/admin/dev/index.page?op=promptFixXSLError", location("/broken.page"));
		String prompt = body("/admin/dev/index.page?op=promptFixXSLError");
		assertTrue(prompt, prompt.contains("Error in broken.page") && prompt.contains("xsl:bogus is not allowed"));
		assertTrue(prompt, prompt.contains("<textarea cols=\"100\" name=\"body\" rows=\"30\""));

		File file = new File(dir, "www/broken.page");
		byte[] before = Files.readAllBytes(file.toPath());
		String update = DEV + "updateItem(String,String,String)&type=page&item=broken.page&redirect=/broken.page&body=";
		// An update whose body still fails returns 500 with the error, and the byte comparison
		// shows the file was left as it was.
		String[] refused = fetch(update + enc(page("<xsl:template match=\"/\"><p>still</p><xsl:bogus/></xsl:template>")));
		assertEquals("500", refused[0]);
		assertTrue(refused[1], refused[1].contains("xsl:bogus is not allowed"));
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		// A valid body is written and the request redirects back to the page.
		assertEquals("/broken.page", location(update + enc(page("<xsl:template match=\"/\"><p>mended</p></xsl:template>"))));
		assertTrue(body("/broken.page").contains(">mended</p>"));
	}

	@Test
	public void templatesAreAddedToThePageThatLackedThemAndLeadBackToIt() throws Exception {
		write(dir, "www/shop.page", page("<xsl:template match=\"index\"><p>shop</p></xsl:template>"));
		// Each op is visited once before its createTemplate call, and each call must redirect back
		// to that URL, query included.
		body("/shop.page?op=list");
		assertEquals("/shop.page?op=list", location(DEV + "createTemplate(String,String)&page=shop.page&template=list"));
		body("/shop.page?op=packages");
		// The service-call variant generates a table from getPackages, with columns name, desc and
		// src; base is the first row and own has an empty src.
		assertEquals("/shop.page?op=packages", location(DEV + "createTemplateWithServiceCall(String,String,Class,String,String)"
				+ "&page=shop.page&template=packages&serviceClass=ca.pelvirex.web.dev.ui.UIPackageService&sig=getPackages()"
				+ "&destTemplate=packageTable&generate=on&genType=table"));
		String html = body("/shop.page?op=packages");
		assertTrue(html, html.contains("<th>name</th><th>desc</th><th>src</th></tr><tr><td>base</td>"));
		assertTrue(html, html.contains("<tr><td>own</td><td>mine</td><td/></tr></table>"));
		body("/shop.page?op=who&key=1");
		// The repository-fetch variant loads a UserImpl by the key parameter; key 1 renders the
		// admin user.
		assertEquals("/shop.page?op=who&key=1", location(DEV + "createTemplateWithRepoFetch(String,String,Class,String,String)"
				+ "&page=shop.page&template=who&classToFetch=ca.pelvirex.security.store.UserImpl&keyParam=key&destTemplate=user"
				+ "&generate=on&genType=table"));
		assertTrue(body("/shop.page?op=who&key=1").contains("<tr><td>admin</td>"));
		String source = new String(Files.readAllBytes(new File(dir, "www/shop.page").toPath()));
		// The plain variant leaves an empty template that holds only its comment.
		assertTrue(source, source.contains("<xsl:template match=\"list\"><!--Template for: list--></xsl:template>"));
	}

	/** A page in a folder whose name has a space is found: read as it is, and not made over. */
	@Test
	public void aPageInAFolderWithASpaceIsReadAndKept() throws Exception {
		write(dir, "www/my pages/kept.page", page("<xsl:template match=\"/\"><p>kept</p></xsl:template>"));
		byte[] before = Files.readAllBytes(new File(dir, "www/my pages/kept.page").toPath());
		// createItem on an existing page, with the space sent as %20, answers 200 and leaves the
		// bytes as they were.
		assertEquals("200", fetch(DEV + "createItem(String,String)&type=page&item=my%20pages/kept.page")[0]);
		assertArrayEquals(before, Files.readAllBytes(new File(dir, "www/my pages/kept.page").toPath()));
		String read = body(DEV + "getItem(String,String,boolean,boolean)&type=page&itemName=my%20pages/kept.page&confirmExtract=false&confirmExternal=false");
		// The source comes back escaped twice, so <p> reads as &amp;lt;p&amp;gt;.
		assertTrue(read, read.contains("&amp;lt;p&amp;gt;kept"));
	}

	@Test
	public void whatTheToolsRead() throws Exception {
		write(dir, "www/read.page", page("<xsl:template match=\"/\" name=\"read\"><p>read</p></xsl:template>"));
		body("/read.page");
		// getLastXML reports the document of the page just visited.
		assertTrue(body(DEV + "getLastXML()").contains("<name>page:/read.page</name>"));
		String items = body(DEV + "getMaintainableItems(String,boolean)&type=page&includeResources=true");
		// The jar page is listed with its origin, the file page by its name alone.
		assertTrue(items, items.contains(">bundled/jarred.page (from: ") && items.contains(">read.page<"));
		String item = DEV + "getItem(String,String,boolean,boolean)&type=page&itemName=bundled/jarred.page&confirmExternal=false&confirmExtract=";
		// Without confirmExtract the bundled page is refused with BundledInResourceException; with
		// it, the source is returned and the file is written into www/bundled.
		assertTrue(body(item + "false").contains("ca.pelvirex.web.dev.BundledInResourceException"));
		assertTrue(body(item + "true").contains("from the jar"));
		assertTrue(new File(dir, "www/bundled/jarred.page").isFile());
		assertTrue(body(DEV + "getService(String)&name=ca.pelvirex.web.dev.ui.UIPackageService").contains("<simpleSignature>getPackages()</simpleSignature>"));
		// getXSLInfo reads named templates from an admin page and a template's match and name from
		// a www page.
		assertTrue(body(DEV + "getXSLInfo(String)&path=html/admin/dev/service.page").contains(" name=\"methods\""));
		assertTrue(body(DEV + "getXSLInfo(String)&path=www/read.page").contains("<item matches=\"/\" name=\"read\""));
		assertTrue(body(DEV + "getRepoClasses()").contains("<className>ca.pelvirex.security.store.UserImpl</className>"));
		assertTrue(body(DEV + "getResources()").contains("<path>html/admin/dev/index.page</path>"));
	}

	@Test
	public void actionsComeFromJavaAndXSLInPositionOrder() throws Exception {
		// zap.xsl sits in a lowercase folder, off.xsl in one spelled like the class, other.xsl in
		// another folder; of the three, only zap shows in the list.
		write(dir, "var/site/action/actionableobject/zap.xsl", page("<xsl:template match=\"label\">zap <xsl:value-of select=\"message\"/>"
				+ "</xsl:template><xsl:template match=\"type\">Button</xsl:template>"));
		write(dir, "var/site/action/ActionableObject/off.xsl", page("<xsl:template match=\"label\">off</xsl:template>"
				+ "<xsl:template match=\"active\">false</xsl:template>"));
		write(dir, "var/site/action/Other/other.xsl", page("<xsl:template match=\"label\">other</xsl:template>"));
		// Builds ActionableObject('hi'), asks ActionManager for its actions and walks that Java
		// list by index with a recursive template, since a Java list is no node-set for
		// xsl:for-each.
		write(dir, "www/actions.page", page("<xsl:variable name=\"obj\" select=\"java:test.ca.pelvirex.web.action.ActionableObject.new('hi')\"/>"
				+ "<xsl:variable name=\"all\" select=\"java:ca.pelvirex.web.action.ActionManager.getActions($obj)\"/>"
				+ "<xsl:template match=\"/\"><ol><xsl:call-template name=\"a\"/></ol></xsl:template>"
				+ "<xsl:template name=\"a\"><xsl:param name=\"i\" select=\"0\"/><xsl:if test=\"$i &lt; java:size($all)\">"
				+ "<li><xsl:value-of select=\"java:getLabelHTML(java:get($all, $i), $obj)\"/><xsl:text> </xsl:text><xsl:value-of select=\"java:getType(java:get($all, $i), $obj)\"/></li>"
				+ "<xsl:call-template name=\"a\"><xsl:with-param name=\"i\" select=\"$i + 1\"/></xsl:call-template></xsl:if></xsl:template>"));
		// Exactly two items appear: the Java action first, then zap with the object's message.
		assertTrue(body("/actions.page").contains("><li>java action Icon</li><li>zap hi Button</li></ol>"));
	}

	@Test
	public void theRepositoryExportIsKeptForDevelopers() throws Exception {
		// exportAll redirects to the zip it wrote under the admin exports folder, named export-
		// followed by digits.
		String zip = location("/svc/ca.pelvirex.repository.RepositoryService?exec=exportAll()");
		assertTrue(zip, zip.matches("/admin/dev/repository/exports/export-\\d+\\.zip"));
		assertTrue(new File(dir, "www" + zip).isFile());
	}

	@Test
	public void thePackagerRunsEveryHandlerAndDocumentsThePackages() throws Exception {
		assertTrue(packagerOut, packagerOut.contains("Packaging with: ca.pelvirex.web.dev.ui.UIPackagePacker"));
		String listed = new String(Files.readAllBytes(new File(dir, "out/WEB-INF/resources.list").toPath()));
		// The output list holds the packaged sources, and the output tree holds the uidoc
		// templates.
		assertTrue(listed, listed.contains("html/_lib/demo/widget/widget.js\n") && new File(dir, "out/WEB-INF/var/templates/uidoc/package.xsl").isFile());
		String demo = new String(Files.readAllBytes(new File(dir, "html/_lib/demo/package.xml").toPath()));
		// demo's package.xml is rewritten with the widget's resource and with its requirement
		// written as name before reqType.
		assertTrue(demo, demo.contains("name=\"widget/widget.js\"") && demo.contains("<item name=\"base.core\" reqType=\"Package\"/>"));
		// HTML docs are written per package and per component, with relative links.
		assertTrue(new String(Files.readAllBytes(new File(dir, "html/_lib/demo/package.html").toPath())).contains("<a href=\"widget/component.html\">widget</a>"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "html/_lib/demo/widget/component.html").toPath())).contains("<a href=\"../widget/widget.js\">widget.js</a>"));
		assertTrue(new File(dir, "html/_lib/base/package.html").isFile());
		// the outside tools, where they are installed (.ci/doc-tools)
		assertEquals(new File("/usr/share/jsdoc-toolkit").isDirectory(), new File(dir, "html/_lib/base/_dynamic/jsdoc/index.html").isFile());
		// True when any PATH folder holds an executable source-highlight; the highlighted
		// widget.js.html must exist in exactly that case.
		boolean highlighter = false;
		for (String p : System.getenv("PATH").split(":")) {
			highlighter |= new File(p, "source-highlight").canExecute();
		}
		assertEquals(highlighter, new File(dir, "html/_lib/demo/_dynamic/widget/widget.js.html").isFile());
	}

	/** The JsDoc objects of a package are merged into it, one with an empty description too. */
	@Test
	public void jsDocObjectsAreMergedIntoThePackage() throws Exception {
		// The res-type attribute of objects.xml comes out as resType.
		String notes = new String(Files.readAllBytes(new File(dir, "html/_lib/notes/package.xml").toPath()));
		assertTrue(notes, notes.contains("name=\"Note\" resType=\"JSObject\"") && notes.contains("<description>A memo.</description>"));
	}

	@Test
	public void packagesOfBothBasesAreReadAndAPageGetsAComponentWithItsRequirements() throws Exception {
		String ui = "/svc/ca.pelvirex.web.dev.ui.UIPackageService?exec=";
		// Packages of both bases, html/_lib and www/_lib, are listed together.
		String all = body(ui + "getPackages()");
		assertTrue(all, all.contains("<name>demo</name>") && all.contains("<name>own</name>"));
		assertTrue(body(ui + "getPackage(String)&name=own").contains("<description>mine</description>"));
		assertTrue(body(ui + "getComponent(String,String)&packageName=own&componentName=part").contains("name=\"part/part.js\""));
		// addComponent on the render parameter adds own/part, and through its requirements the
		// packages it needs, to the page head.
		write(dir, "www/parts.page", page("<xsl:template match=\"/\"><xsl:value-of select=\"java:addComponent($render, 'own/part')\"/></xsl:template>"));
		// Keeps only the head and drops type attributes, so the assertion rests on order and
		// targets alone; (?s) lets the match span lines.
		String head = body("/parts.page").replaceAll("(?s).*<head>(.*)</head>.*", "$1").replaceAll(" type=\"text/(javascript|css)\"", "");
		// Traced order: demo.widget's style comes before base's, and scripts run own, own/part,
		// demo, demo/widget, base, base/core, then /js/extra.js.
		assertTrue(head, head.contains("<link href=\"/_lib/demo/widget/widget.css\" rel=\"stylesheet\"/><link href=\"/_lib/base/base.css\" rel=\"stylesheet\"/>"));
		assertTrue(head, head.contains("<script src=\"/_lib/own/own.js\"> </script><script src=\"/_lib/own/part/part.js\"> </script>"
				+ "<script src=\"/_lib/demo/demo.js\"> </script><script src=\"/_lib/demo/widget/widget.js\"> </script>"
				+ "<script src=\"/_lib/base/base.js\"> </script><script src=\"/_lib/base/core/core.js\"> </script>"
				+ "<script src=\"/js/extra.js\"> </script>"));
	}
}
