/*
 * Builds one ArgumentSpecification holding arguments of each kind and checks parsing against it:
 * aliases, defaults, instance values, optional, unary and singleton arguments, a directory that
 * must exist, help, and refused command lines.
 */
package ca.pelvirex.java.spec.argument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArgumentSpecificationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ArgumentSpecification spec = new ArgumentSpecification("t", null);
	/**
	 * port comes back as an IntegerArgument because its default, 8080, is an int. The test expects
	 * that default even from an empty ArgumentContext, while isProvided stays false there.
	 */
	private final IntegerArgument port = (IntegerArgument) spec.specArg(new String[] {"-p", "--port"}, null, 8080);
	private final Argument url = spec.specArg("--url", null);
	private final Argument urls = spec.specArg("--urls", null);
	private final Argument kill = spec.specArg("-k", null);
	private final Argument quick = spec.specArg("--quick", null);
	private final FileArgument in = (FileArgument) spec.specArg("-in", null, File.class);

	{
		// url is never given on a command line in these tests, yet getValueAsString returns this
		// instance value.
		url.setInstanceValue("http://localhost/");
		urls.setIsOptional();
		kill.setIsUnary();
		quick.setIsSingleton();
		in.setMustExist();
		in.setMustBeDirectory();
		spec.addHelpArg();
	}

	@Test
	public void aliasesSwitchesAndInstanceValues() throws Exception {
		String dir = tmp.getRoot().getPath();
		// port is given by its long alias --port here and by -p on the next context; both read
		// back as numbers.
		ArgumentContext ctx = spec.createArgumentContext(new String[] {"--port", "9", "--urls", "f", "-k", "-in", dir});
		assertEquals(9, port.getIntValue(ctx));
		assertTrue(port.isProvided(ctx) && kill.isProvided(ctx) && urls.isProvided(ctx));
		assertFalse(url.isProvided(ctx) || quick.isProvided(ctx));
		assertEquals("f", urls.getStringValue(ctx));
		assertEquals("http://localhost/", url.getValueAsString(ctx));
		assertEquals(tmp.getRoot(), in.getFileValue(ctx));
		assertEquals(7, port.getIntValue(spec.createArgumentContext(new String[] {"-in", dir, "-p", "7"})));
		assertEquals(8080, port.getIntValue(new ArgumentContext()));
		assertFalse(port.isProvided(new ArgumentContext()));
	}

	@Test
	public void badCommandLinesAreRefused() throws Exception {
		String dir = tmp.getRoot().getPath();
		String file = tmp.newFile().getPath();
		// Each line must raise ArgumentException: an empty line, a folder that does not exist, a
		// plain file for -in, a non-number for -p, an unknown option, and -p with no value.
		String[][] bad = {{}, {"-in", dir + "/none"}, {"-in", file}, {"-in", dir, "-p", "x"}, {"-in", dir, "--bogus"},
				{"-in", dir, "-p"}};
		for (String[] args : bad) {
			try {
				spec.createArgumentContext(args);
				fail("accepted: " + String.join(" ", args));
			} catch (ArgumentException expected) {
			}
		}
		// --help alone is accepted, where the empty line above is refused.
		assertTrue(spec.isHelpRequested(spec.createArgumentContext(new String[] {"--help"})));
	}
}
