package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tutorial and SanityCheck as a user runs them: each run a JVM of its own, in a temporary working
 * folder, so on the default embedded Derby database database/derbydb there.
 */
public class TutorialTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).replace("\r", "");
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void storesFetchesPagesOrdersAndDeletesAcrossRuns() throws Exception {
		run(Tutorial.class, "create");
		String out = run(Tutorial.class, "fetch");
		assertTrue(out, out.contains("Fetched 2 people of: 4 from index: 2\nJohn Smith"));
		assertTrue(out, out.contains("lastName field.\nJohn Smith, 123 Here Cres., Heresville 910222 (180 cm)\nMary Smith"));
		assertTrue(out, out.contains("Last Name\nAlex Morgan, 36 End of Internet Cl., Noosphere T4C 4C4 (185 cm)\nJohn Smith"));
		assertTrue(out, out.contains("(155 cm)\nBen Yeardly, 420 Green Loop, Sloquet Hotsprings T4C 0C0 (175 cm)\nFetching tall"));
		assertTrue(out, out.endsWith("SQL suffix\nAlex Morgan, 36 End of Internet Cl., Noosphere T4C 4C4 (185 cm)\n"
				+ "John Smith, 123 Here Cres., Heresville 910222 (180 cm)\n"));

		out = run(SanityCheck.class);
		assertTrue(out, out.contains(": test.ca.pelvirex.repository.Person (0)"));

		assertTrue(run(Tutorial.class, "delete").contains("Mary was removed\n"));
		assertTrue(run(Tutorial.class, "fetch").contains("Fetched 0 people of: 0 from index: 2"));
	}
}
