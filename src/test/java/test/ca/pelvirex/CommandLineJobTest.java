/*
 * Runs command-line programs, each as a separate process, through the Jobs helpers, with a
 * temporary folder as the working directory. Each test checks the program's printed output and the
 * files it leaves behind. copy places shipped files into that folder, and write creates a file
 * there. run waits for a program and returns what it printed. serve starts a long-running program
 * that the test must destroy.
 */
package test.ca.pelvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.run;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.write;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line programs, each run as a user runs it, in a temporary working folder. */
public class CommandLineJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a file the program wrote, given relative to the temporary working folder.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), "UTF-8");
	}

	@Test
	public void loadTestLoadsTheShippedPlugin() throws Exception {
		copy("html/test/dynamic/plugins/pluginThree.xsl", tmp.getRoot());
		// The empty string is the text fed to the program's input. The plugin copied beforehand
		// must be present for it to print Loaded.
		assertEquals("Loaded\n", run(tmp.getRoot(), "", "test.ca.pelvirex.web.LoadTest"));
	}

	@Test
	public void scriptRunnerWritesTheFourPages() throws Exception {
		copy("var/test/script", tmp.getRoot());
		run(tmp.getRoot(), "", "test.ca.pelvirex.web.script.ScriptRunner");
		assertTrue(read("var/test/script/eval.sjs.html").contains("<body>eval(\"6 * 7\") = 42</body>"));
		assertTrue(read("var/test/script/content.sjs.html").contains("><p>Content added by setContent.</p></body>"));
		assertTrue(read("var/test/script/contentResult.sjs.html").contains(">Content returned by setContent.</body>"));
		assertTrue(read("var/test/script/contentLibrary.sjs.html").contains(
				"<p>Content added by setContent.</p><p>Content added after the library's.</p></body>"));
	}

	@Test
	public void testExportWritesTheAdministratorOfAFreshDatabase() throws Exception {
		// Nothing is copied in, so the program starts on an empty database and writes export.zip
		// into the working folder; the entry checked is UserImpl 1.
		assertTrue(run(tmp.getRoot(), "", "test.ca.pelvirex.repository.TestExport").contains("Exported to: "));
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "export.zip"))) {
			assertTrue(zip.getEntry("ca.pelvirex.security.store.UserImpl/1.xml") != null);
		}
	}

	@Test
	public void programsThatReportThroughLog4jLogAsEtcLoggingXmlSays() throws Exception {
		// With this configuration, the INFO line goes to the console under the short logger name
		// and to logs/server.log under the full class name.
		copy("etc/logging.xml", tmp.getRoot());
		String out = run(tmp.getRoot(), "", "test.ca.pelvirex.repository.Tutorial", "connect");
		assertTrue(out, out.contains(" INFO  Tutorial - The repository is ready to be used!\n"));
		assertTrue(read("logs/server.log").contains("test.ca.pelvirex.repository.Tutorial - The repository is ready"));
	}

	@Test
	public void sandboxRunnerServesItsFolder() throws Exception {
		write(tmp.getRoot(), "var/sandbox/docs/hello.txt", "hello");
		// A free port lets the server bind without clashing with anything else listening.
		int port = freePort();
		Process p = serve(tmp.getRoot(), "", "ca.pelvirex.web.servlet.sandbox.SandboxRunner", "-b", "127.0.0.1", "-p", "" + port, "--quick");
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/sandbox/docs/hello.txt").openStream()) {
			assertEquals("hello", new String(in.readAllBytes()));
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sandbox/docs/missing.txt").openConnection();
			// A missing file yields status 500, and the error body must not carry the exception's
			// class name.
			assertEquals(500, c.getResponseCode());
			assertFalse(new String(c.getErrorStream().readAllBytes()).contains("FileNotFoundException"));
		} finally {
			// Destroying and waiting in finally stops the server even when an assertion fails.
			p.destroy();
			p.waitFor();
		}
	}
}
