/*
 * Runs the repository Tutorial with create, fetch and delete, and SanityCheck between them, each
 * as a separate process in the same temporary folder. Data stored by one run is seen by the next.
 * The expected text pins the paging, ordering and filtering of the fetched people.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.Jobs;

/**
 * Tutorial and SanityCheck as a user runs them: each run a JVM of its own, in a temporary working
 * folder, so on the default embedded Derby database database/derbydb there.
 */
public class TutorialTest {
	private static final String TUTORIAL = Tutorial.class.getName();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Empty input; every run shares tmp as its working directory, and that is what carries state
	 * from one run to the next.
	 */
	private String run(String... args) throws Exception {
		return Jobs.run(tmp.getRoot(), "", args);
	}

	@Test
	public void storesFetchesPagesOrdersAndDeletesAcrossRuns() throws Exception {
		run(TUTORIAL, "create");
		String out = run(TUTORIAL, "fetch");
		// Fetching from index 2 of four stored people gives two.
		assertTrue(out, out.contains("Fetched 2 people of: 4 from index: 2\nJohn Smith"));
		assertTrue(out, out.contains("lastName field.\nJohn Smith, 123 Here Cres., Heresville 910222 (180 cm)\nMary Smith"));
		assertTrue(out, out.contains("Last Name\nAlex Morgan, 36 End of Internet Cl., Noosphere T4C 4C4 (185 cm)\nJohn Smith"));
		assertTrue(out, out.contains("(155 cm)\nBen Yeardly, 420 Green Loop, Sloquet Hotsprings T4C 0C0 (175 cm)\nFetching tall"));
		assertTrue(out, out.endsWith("SQL suffix\nAlex Morgan, 36 End of Internet Cl., Noosphere T4C 4C4 (185 cm)\n"
				+ "John Smith, 123 Here Cres., Heresville 910222 (180 cm)\n"));

		out = run(SanityCheck.class.getName());
		assertTrue(out, out.contains(": test.ca.pelvirex.repository.Person (0)"));

		assertTrue(run(TUTORIAL, "delete").contains("Mary was removed\n"));
		// After delete, the fetch reports a total of 0.
		assertTrue(run(TUTORIAL, "fetch").contains("Fetched 0 people of: 0 from index: 2"));
	}
}
