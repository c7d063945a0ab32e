/*
 * Drives StressBot against a local HttpServer bound to 127.0.0.1. The first test hands the bot a
 * file of three URLs and counts the distinct paths the server saw. It then runs the stats dumper
 * inline, with System.out redirected, and reads the dumper's report. The second test runs the bot
 * through Jobs.run from one start URL and a count, and checks the order of the pages it reads as
 * it follows links back and forth.
 */
package ca.pelvirex.web.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class StressBotTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEachListedURLAndReportsEveryOne() throws Exception {
		final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
		// Port 0 lets the system pick a free port; the real one is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Counts requests per path. merge starts a new path at 1 and adds 1 on each repeat, so
			// the map size is the number of distinct pages fetched.
			hits.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
			byte[] page = "<html><body>page</body></html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		// Kept so the finally block can restore standard output after it is replaced to capture
		// the report.
		PrintStream stdout = System.out;
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File urls = tmp.newFile("urls.txt");
			Files.write(urls.toPath(), (base + "/a.html\n" + base + "/b.html\n" + base + "/c.html\n").getBytes("UTF-8"));
			StressBot bot = new StressBot();
			assertEquals(0, bot.run(new String[] { "--urls", urls.getPath() }));
			assertEquals(3, hits.size());

			ByteArrayOutputStream report = new ByteArrayOutputStream();
			System.setOut(new PrintStream(report, true, "UTF-8"));
			// Calls run on this thread instead of starting a new one, so the whole report is
			// written before it is read.
			bot.new StatsDumperThread().run();
			String text = report.toString("UTF-8");
			assertTrue(text, text.contains("Stopped after loading 3 URLs") && text.contains("Top 3 URLs by load time:"));
			for (String page : new String[] { "a", "b", "c" }) {
				assertTrue(text, text.contains("url: " + base + "/" + page + ".html"));
			}
		} finally {
			System.setOut(stdout);
			server.stop(0);
		}
	}

	@Test
	public void followsLowerCaseAndRelativeLinksAndStopsAtTheCount() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The port is bound as soon as create returns, so the base URL can be built before the
		// handler that embeds it.
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ex -> {
			// a.html is no XML (an open <br>) and has an \u00df, which upper-cases to two letters
			boolean a = ex.getRequestURI().getPath().equals("/a.html");
			// a.html links to b.html by a relative href, and every other page links back to a.html
			// absolutely. With a count of 3, the bot reads a, b, then a again.
			String link = a ? "Stra\u00dfe<br><a href=\"b.html\">" : "<a href=\"" + base + "/a.html\">";
			byte[] page = ("<html><body>" + link + "next</a></body></html>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		try {
			String out = ca.pelvirex.Jobs.run(tmp.getRoot(), "", StressBot.class.getName(), "--url", base + "/a.html", "--count", "3");
			// Reading 4 must be absent: the count of 3 stops the bot even though every page still
			// has a link.
			assertTrue(out, out.contains("Reading 2 : " + base + "/b.html\n") && out.contains("Reading 3 : " + base + "/a.html\nRead 3 URLs")
					&& !out.contains("Reading 4"));
		} finally {
			server.stop(0);
		}
	}
}
