/*
 * Starts WebService and a translator process as separate JVMs in one temporary working directory,
 * then asks for pages with chosen Accept-Language headers and reads the translations the server
 * saved on disk. The translator's URL reaches the server as a system property held in urlEntry, so
 * every server start uses the same address. The static fields hold both processes and the current
 * base URL. startServer replaces server and base with a new process on a fresh port, which lets
 * test "b" restart while the saved files stay in place.
 */
package ca.pelvirex.web.extensions.trans;

import static org.junit.Assert.assertEquals;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The translation job: a page with trans:text elements on WebService, its translator the stand-in server of
 * stubs/ (it marks the text with the target language), pointed at by the configuration entry. Tests run in name
 * order: "b" restarts the server with the translator gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TranslationJobTest {
	/**
	 * A class rule keeps one folder for all tests, so the translations saved in "a" and "aa" are
	 * still there after the restart in "b".
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static Process translator, server;
	/**
	 * base changes with each startServer call; urlEntry is built once and reused so a restarted
	 * server is configured the same way.
	 */
	private static String base, urlEntry;

	@BeforeClass
	public static void startServers() throws Exception {
		dir = tmp.getRoot();
		for (String p : new String[] {"var/site", "lib/xsl", "html/js", "html/css"}) {
			copy(p, dir);
		}
		write(dir, "is.initialized", "");
		// The id attributes on the two paragraphs let page() pick them out. The escaped ampersand
		// in the second text shows how "&" travels through translation and storage.
		write(dir, "html/trans.page", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:trans=\"trans\">"
				+ "<xsl:template match=\"/\"><p id=\"t1\"><trans:text id=\"greeting\">Good morning</trans:text></p>"
				+ "<p id=\"t2\"><trans:text id=\"dish\">Salt &amp; pepper</trans:text></p></xsl:template></xsl:stylesheet>");
		// The password is typed twice on standard input, and waitFor makes sure the admin account
		// exists before the server starts.
		start(java(dir, "ca.pelvirex.web.WebService", "--admin-pass"), "secret1\nsecret1\n").waitFor();
		File stubDir = new File(dir, "stub");
		stubDir.mkdirs();
		int stubPort = freePort();
		// The stub listens on its own free port, and that port goes into the URL below.
		translator = serve(stubDir, "", "stubs.translate.TranslationServer", "" + stubPort);
		// Passed as a -D option to the server JVM, so its translator sends requests to the stub's
		// address.
		urlEntry = "-Dca.pelvirex.web.extensions.trans.GoogleTranslator.url=http://127.0.0.1:" + stubPort + "/translate?v=1.0";
		startServer();
	}

	private static void startServer() throws Exception {
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		server = serve(dir, "", urlEntry, "ca.pelvirex.web.WebService", "-b", "127.0.0.1", "-p", "" + port, "--quick");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Each process is destroyed and then awaited so both have ended before the class rule
		// removes the folder.
		for (Process p : new Process[] {server, translator}) {
			p.destroy();
			p.waitFor();
		}
	}

	/** The two translated paragraphs of the page for a visitor accepting that language. */
	private static String page(String acceptLanguage) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/trans.page").openConnection();
		c.setRequestProperty("Accept-Language", acceptLanguage);
		try (InputStream in = c.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// (?s) lets ".*" cross line breaks; the two paragraph contents are joined with "|". If
			// the pattern does not match, the whole page comes back unchanged and appears in the
			// failed assertion.
			return html.replaceAll("(?s).*<p id=\"t1\"[^>]*>(.*?)</p><p id=\"t2\"[^>]*>(.*?)</p>.*", "$1|$2");
		}
	}

	@Test
	public void a_theTextArrivesTranslatedWholeAndIsSavedUnderVarLang() throws Exception {
		// "fr-FR,fr;q=0.9" must give the "fr" marker, while "en-US" must give the source text
		// untouched.
		assertEquals("[fr] Good morning|[fr] Salt & pepper", page("fr-FR,fr;q=0.9"));
		assertEquals("Good morning|Salt & pepper", page("en-US"));
		// The saved file sits at var/lang/ plus the page path plus "." plus the language plus
		// ".lang". Being XML, it holds the ampersand escaped again.
		String saved = Files.readString(new File(dir, "var/lang/html/trans.page.fr.lang").toPath());
		assertTrue(saved, saved.contains(">[fr] Salt &amp; pepper</item>"));

		HttpURLConnection login = (HttpURLConnection) new URL(base + "/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)"
				+ "&username=admin&password=secret1").openConnection();
		HttpURLConnection c = (HttpURLConnection) new URL(base
				+ "/svc/ca.pelvirex.web.extensions.trans.TranslationService?exec=getTranslations(String,String)&forItem=html/trans.page&lang=fr").openConnection();
		// Reading Set-Cookie sends the login request. Only the part before the first ";"
		// (name=value) goes back as the Cookie header, so the service call runs as admin.
		c.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
		try (InputStream in = c.getInputStream()) {
			String translations = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(translations, translations.contains(">[fr] Salt &amp; pepper</item>"));
		}
	}

	@Test
	public void aa_pagesRenderedAtTheSameTimeArriveTranslatedAndEachTextIsSavedOnce() throws Exception {
		String texts = "";
		// Thirty distinct ids k0 to k29 give thirty separate texts to translate and save.
		for (int i = 0; i < 30; i++) {
			texts += "<p><trans:text id=\"k" + i + "\">Text " + i + "</trans:text></p>";
		}
		write(dir, "html/many.page", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:trans=\"trans\">"
				+ "<xsl:template match=\"/\">" + texts + "</xsl:template></xsl:stylesheet>");
		// 24 threads cover the 6 languages times 4 requests, so all requests can be in flight at
		// once.
		ExecutorService pool = Executors.newFixedThreadPool(24);
		List<Future<String>> pages = new ArrayList<Future<String>>();
		for (String lang : new String[] {"de", "es", "it", "nl", "pt", "sv"}) {
			for (int i = 0; i < 4; i++) {
				pages.add(pool.submit(() -> {
					HttpURLConnection c = (HttpURLConnection) new URL(base + "/many.page").openConnection();
					c.setRequestProperty("Accept-Language", lang);
					try (InputStream in = c.getInputStream()) {
						// The two-letter language code is put before the body so the checking loop
						// can tell which language each reply was for.
						return lang + new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}));
			}
		}
		// shutdown only stops new submissions; the queued requests still run, and get() below
		// waits for each one.
		pool.shutdown();
		for (Future<String> page : pages) {
			String lang = page.get().substring(0, 2), html = page.get().substring(2);
			// Splitting with limit -1 keeps empty trailing pieces, so the piece count minus one
			// equals the number of marked texts; all 30 must be translated.
			assertEquals(html, 30, html.split(">\\[" + lang + "\\] Text ", -1).length - 1);
			String saved = Files.readString(new File(dir, "var/lang/html/many.page." + lang + ".lang").toPath());
			// Four pages in the same language render at the same time, yet the saved file must
			// hold exactly 30 items, one per text.
			assertEquals(saved, 30, saved.split("<item ", -1).length - 1);
		}
	}

	@Test
	public void b_afterARestartSavedTranslationsAreReadBackWithoutTheTranslator() throws Exception {
		// The translator goes first, so any translated text after the restart can only come from
		// the saved files.
		translator.destroy();
		translator.waitFor();
		server.destroy();
		server.waitFor();
		startServer();
		assertEquals("[fr] Good morning|[fr] Salt & pepper", page("fr"));
		// No "de" translation of this page was ever saved, so with no translator the source text
		// must come back.
		assertEquals("Good morning|Salt & pepper", page("de"));
	}
}
