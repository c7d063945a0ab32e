/*
 * Runs two jobs through Jobs.run in a fresh temporary folder per test, then checks their printed
 * output or the files they leave. The export test runs toXML first in the same folder, so the zip
 * it checks holds user 1 named admin.
 */
package ca.pelvirex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.Jobs;

/** The jobs that show the current user: each runs in its own JVM in a temporary folder. */
public class SecurityJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String... args) throws Exception {
		// The middle argument is the text given to the job as standard input, empty here. The
		// folder is new for each test because the rule is an instance @Rule.
		return Jobs.run(tmp.getRoot(), "", args);
	}

	@Test
	public void tutorialWritesTheAdministratorAsXMLAndReadsItBack() throws Exception {
		String xml = run("test.ca.pelvirex.xml.Tutorial", "toXML");
		assertTrue(xml, xml.contains("<user-impl key=\"1\"") && xml.contains("<name>admin</name>"));
		// Only the text from the XML declaration on is searched, so output printed before the
		// document is not part of the password check.
		assertFalse(xml, xml.substring(xml.indexOf("<?xml")).contains("password"));
		assertTrue(run("test.ca.pelvirex.xml.Tutorial", "fromXML").trim().endsWith("admin"));
	}

	@Test
	public void testExportZipsTheStoredClassesAndUserOne() throws Exception {
		// Runs toXML first so that the export finds the stored user in this folder's repository.
		run("test.ca.pelvirex.xml.Tutorial", "toXML");
		run("test.ca.pelvirex.repository.TestExport");
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "export.zip"))) {
			assertTrue(new String(zip.getInputStream(zip.getEntry("ca.pelvirex.security.store.UserImpl/1.xml")).readAllBytes())
					.contains("<name>admin</name>"));
			assertTrue(zip.getEntry("ca.pelvirex.repository.jdbc.ClassSchemaInfo.xml") != null);
		}
	}
}
