/*
 * Runs the service Tutorial with its run, secure, query and queryFull arguments, and the
 * walkthrough ServiceRunner, each as a separate process in a shared temporary folder. Each test
 * matches fragments of what they print.
 */
package test.ca.pelvirex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.Jobs;

/** The service Tutorial and the walkthrough ServiceRunner as a user runs them, each in a JVM of its own in a temporary folder. */
public class ServiceJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String... args) throws Exception {
		return Jobs.run(tmp.getRoot(), "", args);
	}

	@Test
	public void tutorialCallsTheServicesAndListsThem() throws Exception {
		// The start of the all-people listing, matched in the secure run below.
		String people = "\tAlex Morgan, 36 End of Internet Cl., Noosphere T4C 4C4 (185 cm)\n\tBen Yeardly";
		assertTrue(run("test.ca.pelvirex.service.Tutorial", "run").contains("People in Heresville:\n\tJohn Smith, 123 Here Cres., Heresville 910222 (180 cm)\n"
				+ "\tMary Smith, 123 Here Cres., Heresville 910222 (155 cm)\nPeople in 180cm or over:\n\tAlex Morgan"));
		String out = run("test.ca.pelvirex.service.Tutorial", "secure");
		assertTrue(out, out.contains("All people:\n" + people) && out.contains("People in 180cm or over:\n\tAlex Morgan"));
		out = run("test.ca.pelvirex.service.Tutorial", "query");
		// The three service names are expected in this order, which is alphabetical.
		assertTrue(out, out.contains("\ttest.ca.pelvirex.service.TestService\n\ttest.ca.pelvirex.service.TutorialSecureService\n\ttest.ca.pelvirex.service.TutorialService\n"));
		out = run("test.ca.pelvirex.service.Tutorial", "queryFull");
		assertTrue(out, out.contains("<simpleSignature>deletePerson(String,String)</simpleSignature>\n"
				+ "      <requiredPermission>test.ca.pelvirex.service.TutorialSecureService.delete</requiredPermission>"));
	}

	@Test
	public void serviceRunnerPrintsTheStoredAlbumsWithTheirTracks() throws Exception {
		// The first run stores the albums. The second run prints them, and the single occurrence
		// of Xtal shows nothing was stored twice.
		run("doc.walkthru.ServiceRunner");
		String out = run("doc.walkthru.ServiceRunner");
		assertTrue(out, out.contains("Aphex Twin - Selected Ambient Works 85-92\n\t1\tXtal (291s)\n"));
		assertTrue(out, out.endsWith("DATacide - Flowerhead\n\t1\tFlashback Signal (954s)\n\t2\tFlowerhead (573s)\n\t3\tDeep Chair (845s)\n"
				+ "\t4\tSo Much Light (722s)\n\t5\tSixties Out Of Tune (785s)\n"));
		// split on Xtal gives one more piece than there are occurrences, so this demands exactly
		// one.
		assertEquals(out, 1, out.split("Xtal").length - 1);
	}
}
