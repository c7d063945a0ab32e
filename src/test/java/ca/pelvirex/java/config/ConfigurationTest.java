/*
 * Checks, through fresh JVMs run in one temporary folder, that a configuration value set in one
 * run is read back by the next and that a system property wins over the stored value. main prints
 * both entries and the colour's default flag, then sets a new colour; runJvm runs a java command
 * and returns the last line of its output.
 */
package ca.pelvirex.java.config;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	public static final StringConfigurationEntry CFG_COLOUR = new StringConfigurationEntry("colour", "red", "A colour");
	/**
	 * CFG_SAME's default is CFG_COLOUR's reference, so the test expects it to print whatever
	 * colour is current rather than a fixed red.
	 */
	public static final StringConfigurationEntry CFG_SAME = new StringConfigurationEntry("same", CFG_COLOUR.reference(), "The colour again");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Run in a new JVM: prints the values, then sets the colour to args[0] if given. */
	public static void main(String[] args) {
		System.out.println(CFG_COLOUR.getStringValue() + " " + CFG_SAME.getStringValue() + " " + CFG_COLOUR.isDefault());
		if (args.length > 0) CFG_COLOUR.setValueAsString(args[0]);
	}

	private String runJvm(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Only the last line is returned, so other output the JVM prints before main's line does
		// not break the comparison; all of it goes into the failure message.
		String[] out = new String(p.getInputStream().readAllBytes()).trim().split("\n");
		assertEquals(String.join("\n", out), 0, p.waitFor());
		return out[out.length - 1];
	}

	@Test
	public void storedValueOutlivesTheJvmAndSystemPropertyOverridesIt() throws Exception {
		String main = ConfigurationTest.class.getName();
		// The first run prints the defaults and stores blue. The second run reads blue, with
		// isDefault false. The third run stores nothing, and its -D value beats the stored blue.
		// The stored file is expected under etc/config, named for the class.
		assertEquals("red red true", runJvm(main, "blue"));
		assertEquals("blue blue false", runJvm(main));
		assertEquals("green green false", runJvm("-D" + main + ".colour=green", main));
		assertEquals(true, new File(tmp.getRoot(), "etc/config/" + main + ".properties").isFile());
	}
}
