/*
 * Copies site folders into one class-wide temporary directory and writes test pages there. It then
 * sets the administrator password with a separate job and serves SampleWebService on port 1234 for
 * all tests. Pages are XSL stylesheets whose svc, obj and stream elements call services. Helpers
 * issue GETs, multipart POSTs and administrator calls, with the admin Browser created once and
 * shared. Later tests write more pages while the server runs. The log test also reads the server's
 * open file descriptors under /proc.
 */
package ca.pelvirex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.java;
import static ca.pelvirex.Jobs.run;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.start;
import static ca.pelvirex.Jobs.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import ca.pelvirex.Jobs.Browser;

import test.ca.pelvirex.web.SampleWebService;
import test.ca.pelvirex.web.applet.upload.SimpleClientUploader;

/**
 * Pages and /svc as a user meets them: SampleWebService on port 1234 (SimpleClientUploader's port)
 * in a temporary working directory, with pages made here. Tests run in name order: "a" is before
 * the administrator is set up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageAndServiceJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final String BASE = "http://127.0.0.1:1234";
	/**
	 * Opening of every page; callers close it with the template and stylesheet end tags.
	 */
	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
	private static File dir;
	private static Process server;
	private static Browser admin;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot();
		for (String p : new String[] {"var/site", "var/templates", "lib/xsl", "html/js", "html/css", "etc/logging.xml"}) {
			copy(p, dir);
		}
		write(dir, "html/admin/security/login.page", page("<p>Log in here</p>"));
		// Output begins before the svc call, which is refused to an anonymous client, and the
		// refusal replaces the whole page.
		write(dir, "html/refused.page", page("<p>begun</p><svc sig=\"ca.pelvirex.log.LogService.getLastLogLines(int)\" op=\"x\"><i>3</i></svc>"));
		// An obj tag whose object the server fails on, so the begun page is replaced by an Error
		// 500 page.
		write(dir, "html/badobj.page", page("<p>begun</p><obj class=\"doc.walkthru.AlbumImpl\" key=\"abc\" op=\"x\"/>"));
		// dynamic:plugins supplies a template named plugins, whose output here is that of
		// html/plugins/one.xsl.
		write(dir, "html/inc.page", XSL + "<xsl:include href=\"sib.xsl\"/><xsl:include href=\"dynamic:plugins\"/><xsl:template match=\"/\">"
				+ "<xsl:call-template name=\"sib\"/><xsl:call-template name=\"plugins\"/></xsl:template></xsl:stylesheet>");
		write(dir, "html/sib.xsl", XSL + "<xsl:template name=\"sib\"><p>sibling</p></xsl:template></xsl:stylesheet>");
		write(dir, "html/plugins/one.xsl", XSL + "<xsl:template name=\"one\"><p>plugin one</p></xsl:template></xsl:stylesheet>");
		// Streams album 4242. The on element maps NoSuchObjectException to a missing element,
		// which the second template renders with the exception type.
		write(dir, "html/stream.page", XSL + "<xsl:template match=\"/\"><stream sig=\"doc.walkthru.AlbumService.getAlbumByKey(Object)\" "
				+ "mime-type=\"text/html\"><key>4242</key><on exception=\"NoSuchObjectException\" op=\"missing\"/></stream></xsl:template>"
				+ "<xsl:template match=\"missing\"><p>missing: <xsl:value-of select=\"@type\"/></p></xsl:template></xsl:stylesheet>");
		// "<project/>" is ten bytes, the file the uploader job later sends.
		write(dir, "pom.xml", "<project/>");
		// The password job must finish before the server starts on the same directory.
		start(java(dir, SampleWebService.class.getName(), "--admin-pass"), "secret1\nsecret1\n").waitFor();
		server = serve(dir, "", SampleWebService.class.getName(), "-b", "127.0.0.1", "-p", "1234", "--quick");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static String page(String body) {
		return XSL + "<xsl:template match=\"/\">" + body + "</xsl:template></xsl:stylesheet>";
	}

	private static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		// Redirects are left unfollowed so that callers can check the status and Location.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A call as the administrator, the arguments given as name, value, … */
	private static HttpURLConnection asAdmin(String service, String exec, String... args) throws IOException {
		// Logs in once per class; the shared Browser keeps the session for each later
		// administrator call.
		if (admin == null) {
			admin = new Browser(BASE);
			admin.get("/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1", "curl")
					.getResponseCode();
		}
		String q = "?exec=" + URLEncoder.encode(exec, "UTF-8");
		// Arguments come as name, value pairs, each value URL-encoded; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < args.length; i += 2) {
			q += "&" + args[i] + "=" + URLEncoder.encode(args[i + 1], "UTF-8");
		}
		return admin.get("/svc/" + service + q, "curl");
	}

	private static String call(String service, String exec, String... args) throws IOException {
		return body(asAdmin(service, exec, args));
	}

	/** A multipart POST: names and values, a File value as a file part. */
	private static String post(String path, Object... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i += 2) {
			// Boundary XX. A File value adds a filename so the part is sent as an upload; any
			// other value is sent as its toString, so the number 2 goes as "2".
			b.write(("--XX\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (parts[i + 1] instanceof File ? "; filename=\"" + ((File) parts[i + 1]).getName() + "\"" : "") + "\r\n\r\n").getBytes());
			b.write(parts[i + 1] instanceof File ? Files.readAllBytes(((File) parts[i + 1]).toPath()) : parts[i + 1].toString().getBytes());
			b.write("\r\n".getBytes());
		}
		b.write("--XX--\r\n".getBytes());
		HttpURLConnection c = get(path);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		try (OutputStream out = c.getOutputStream()) {
			b.writeTo(out);
		}
		return body(c);
	}

	@Test
	public void a_theWarmUpAndClientsWithoutCookiesFollowRedirectsToAPage() throws Exception {
		write(dir, "is.initialized", "");
		String log = new String(Files.readAllBytes(new File(dir, "server.log").toPath()));
		assertTrue(log, log.contains("Initializing by hitting") && !log.contains("redirected too many"));
		// This connection follows redirects, so a client without cookies ends on the login page
		// with 200.
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/refused.page").openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals(BASE + "/admin/security/login.page", c.getURL().toString());
		assertTrue(body(c).contains("Log in here"));
	}

	@Test
	public void errorsOfTagsAfterThePageHasBegunReplaceIt() throws Exception {
		HttpURLConnection c = get("/refused.page");
		// Without following, the refusal is a 301 to the login page and carries none of the page's
		// earlier output.
		assertEquals(301, c.getResponseCode());
		assertEquals("/admin/security/login.page", c.getHeaderField("Location"));
		assertFalse(body(c).contains("begun"));
		c = get("/badobj.page");
		assertEquals(500, c.getResponseCode());
		String html = body(c);
		assertTrue(html, html.contains("<h1>Error 500</h1>") && !html.contains("begun"));
	}

	@Test
	public void includesOfAPageResolveBesideIt() throws Exception {
		String html = body(get("/inc.page"));
		assertTrue(html, html.contains(">sibling</p><p>plugin one</p>"));
	}

	@Test
	public void streamErrorsRenderThroughTheirOnTemplate() throws Exception {
		HttpURLConnection c = get("/stream.page");
		assertEquals(200, c.getResponseCode());
		String html = body(c);
		assertTrue(html, html.contains(">missing: ca.pelvirex.repository.NoSuchObjectException</p>") && !html.contains("Error 500"));
	}

	@Test
	public void theSamplesPagesShowItsTitleAndVersion() throws Exception {
		String html = body(get("/inc.page"));
		assertTrue(html, html.contains("<title>Sample</title>") && html.contains("<div id=\"footer\">Sample 0.01a</div>"));
	}

	@Test
	public void stylesheetStreamsArriveAsCss() throws Exception {
		HttpURLConnection c = asAdmin("ca.pelvirex.web.css.CSSService", "getSheetStream(String)", "forName", "css/page.css");
		assertEquals("text/css", c.getContentType());
		assertTrue(body(c).contains("#content"));
	}

	@Test
	public void stylesheetNamesOfAPageGivenByARelativeLink() throws Exception {
		// The relative link ../inc.page still finds the page's stylesheet /css/page.css.
		String names = call("ca.pelvirex.web.css.CSSService", "getCSSNamesFor(String)", "page", "../inc.page");
		assertTrue(names, names.contains("<item type=\"java.lang.String\">/css/page.css</item>"));
	}

	@Test
	public void uploadedFilesFillAListOfFiles() throws Exception {
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.bin");
		Files.write(a.toPath(), "hello".getBytes());
		Files.write(b.toPath(), new byte[3000]);
		String svc = "/svc/test.ca.pelvirex.web.applet.upload.TestUploadService";
		// aFileList_num gives the count, and aFileList1 and aFileList2 give the files. 3000 bytes
		// shows as 2.9 KB, since 3000/1024 is about 2.93.
		String out = post(svc, "exec", "doUpload(String,List,String)", "aParam", "1", "aFileList_num", 2, "aFileList1", a, "aFileList2", b,
				"anotherParam", "2");
		assertTrue(out, out.contains("aFileArray: [a.txt (5 bytes),b.bin (2.9 KB)]"));
		// A single part named after the list itself binds as a one-element list.
		out = post(svc, "exec", "doUpload(String,List,String)", "aFileList", a);
		assertTrue(out, out.contains("aFileArray: [a.txt (5 bytes)]"));
		write(dir, "again/a.txt", "hello again");
		// Files with the same name stay separate entries, in order.
		out = post(svc, "exec", "doUpload(String,List,String)", "aFileList_num", 3, "aFileList1", a, "aFileList2", new File(dir, "again/a.txt"),
				"aFileList3", a);
		assertTrue(out, out.contains("aFileArray: [a.txt (5 bytes),a.txt (11 bytes),a.txt (5 bytes)]"));
	}

	@Test
	public void multipartFieldsKeepEveryValueAndMayBeEmpty() throws Exception {
		write(dir, "html/picks.page", page("<xsl:for-each select=\"*/params/pick\"><i><xsl:value-of select=\".\"/></i></xsl:for-each>"));
		// Both pick parts reach params, and the empty slow field does not stop the parse.
		String html = post("/picks.page", "pick", "a", "pick", "b", "slow", "");
		assertTrue(html, html.contains(">a</i>") && html.contains(">b</i>"));
	}

	@Test
	public void requestsOfOneSessionAtOnceKeepTheirOwnParameters() throws Exception {
		// A local socket that answers only when the test chooses, so held.page waits in its
		// document() call while the session's second request runs.
		try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			String echo = "<svc sig=\"test.ca.pelvirex.service.TestService.echo(String,int)\" op=\"t\"><times>1</times></svc></xsl:template>"
					+ "<xsl:template match=\"t\"><b><xsl:value-of select=\"params/message\"/></b></xsl:template></xsl:stylesheet>";
			write(dir, "html/quick.page", XSL + "<xsl:template match=\"/\">" + echo);
			write(dir, "html/held.page", XSL + "<xsl:template match=\"/\"><p><xsl:value-of select=\"document('http://127.0.0.1:"
					+ held.getLocalPort() + "/')\"/></p>" + echo);
			Browser b = new Browser(BASE);
			// The first request gives the Browser its session, so the two requests below share it.
			body(b.get("/quick.page", "curl"));
			FutureTask<String> first = new FutureTask<String>(() -> body(b.get("/held.page?message=mine", "curl")));
			new Thread(first).start();
			held.setSoTimeout(60000);
			try (Socket s = held.accept()) {
				// held.page waits for this answer while the second request of its session runs
				s.getInputStream().read(new byte[8192]);
				assertTrue(body(b.get("/quick.page?message=theirs", "curl")).contains(">theirs</b>"));
				// The answer is written only after the second request has finished; the first then
				// completes and must still show its own message.
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<x/>".getBytes());
			}
			String html = first.get();
			assertTrue(html, html.contains(">mine</b>"));
		}
	}

	@Test
	public void simpleClientUploaderUploadsItsFile() throws Exception {
		run(dir, "", SimpleClientUploader.class.getName());
		String log = new String(Files.readAllBytes(new File(dir, "server.log").toPath()));
		// The uploader sends pom.xml, ten bytes, with aParam set, and the service writes what it
		// got to server.log.
		assertTrue(log, log.contains("aParamavalue\naFileArray: [pom.xml (10 bytes)]"));
	}

	@Test
	public void theWalkthroughsAlbumListsTheTracksAdded() throws Exception {
		String album = call("doc.walkthru.AlbumService", "createAlbum(String,Performer)", "title", "Two tracks");
		Matcher m = Pattern.compile("key=\"(\\d+)\"").matcher(album);
		assertTrue(album, m.find());
		for (String name : new String[] {"Xtal", "Tha"}) {
			// The album argument is found through album_key; track is XML, with track_type naming
			// its class.
			call("doc.walkthru.AlbumService", "addTrack(Album,Track)", "album", "x", "album_key", m.group(1), "track",
					"<track><name>" + name + "</name></track>", "track_type", "doc.walkthru.TrackImpl");
		}
		String got = call("doc.walkthru.AlbumService", "getAlbumByKey(Object)", "key", m.group(1));
		assertTrue(got, got.matches("(?s).*<name>Xtal</name>.*<name>Tha</name>.*"));
	}

	@Test
	public void theLogAndQueryServices() throws Exception {
		String log = call("ca.pelvirex.log.LogService", "getLastLogLines(int)", "i", "5");
		Matcher m = Pattern.compile("from=\"(\\d+)\" to=\"(\\d+)\"").matcher(log);
		assertTrue(log, m.find());
		// Five lines were asked for, so to minus from is 5.
		assertEquals(5, Integer.parseInt(m.group(2)) - Integer.parseInt(m.group(1)));
		// a span's total counts the lines up to this call's own request line, and the file is closed again
		String span = call("ca.pelvirex.log.LogService", "getLog(int,int)", "from", "0", "spanning", "1");
		String all = call("ca.pelvirex.log.LogService", "getLog(int,int)", "from", "0", "spanning", "-1");
		// all is cut before "spanning=1 ", the span call's own request line, and its lines are
		// counted; that count must equal the span's total.
		assertTrue(span, span.contains(" total=\"" + all.substring(0, all.indexOf("spanning=1 ")).split("\n").length + "\""));
		int open = 0;
		// Counts the server process's descriptors that point at logs/server.log; exactly one means
		// getLog left none of its own open. Needs a /proc file system.
		for (File fd : new File("/proc/" + server.pid() + "/fd").listFiles()) {
			open += fd.getCanonicalPath().endsWith("logs/server.log") ? 1 : 0;
		}
		assertEquals(1, open);

		String repo = "ca.pelvirex.repository.RepositoryService";
		call(repo, "execQuery(String)", "query", "CREATE TABLE fruit (name VARCHAR(9), price DECIMAL(5,2), ripe BOOLEAN, note CLOB)");
		for (String row : new String[] {"'apple', 1.25, false, 'red'", "'banana', 0.50, false, 'long'", "'cherry', 3, true, 'dark'",
				"'date', 2.10, false, 'dry'"}) {
			call(repo, "execQuery(String)", "query", "INSERT INTO fruit VALUES (" + row + ")");
		}
		// apple at 1.25 and banana at 0.50 are below 2, so two rows change.
		String out = call(repo, "execQuery(String)", "query", "UPDATE fruit SET ripe = true WHERE price < 2");
		assertTrue(out, out.contains("<message>Affected 2 items</message>"));
		// In name order (apple, banana, cherry, date), starting at 1 and spanning 2 gives banana
		// and cherry, out of 4.
		out = call(repo, "execQueryAgain(String,int,int)", "query", "SELECT * FROM fruit ORDER BY name", "startingFrom", "1", "spanning", "2");
		assertTrue(out, out.contains("<startPos>1</startPos>") && out.contains("<supersetSize>4</supersetSize>"));
		// Turns each item into a space and its text, so banana's row reads as one line with ripe
		// now true.
		assertTrue(out, out.replaceAll("\\s+<item type=\"java.lang.String\">([^<]*)</item>", " $1")
				.contains("> banana 0.50 true long\n") && out.contains(">cherry<") && !out.contains(">apple<") && !out.contains(">date<"));
		out = call(repo, "execQuery(String)", "query", "SHOW TABLE fruit;");
		assertTrue(out, out.contains(">PRICE<") && out.contains(">DECIMAL<"));
	}
}
