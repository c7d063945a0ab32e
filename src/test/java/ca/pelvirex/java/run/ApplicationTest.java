/*
 * Checks that Application.run parses the arguments against the specification and calls run with
 * the context, returning 0 on success and -1 when run throws.
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;

import org.junit.Test;

public class ApplicationTest {

	static class Counter extends Application {
		/**
		 * start is 7 only once Counter's field initialisers have run, which is after super's
		 * constructor. So seen being 7 shows the arguments are specified when run is called, not
		 * only during construction.
		 */
		int start = 7;
		int seen;
		IntegerArgument startArg;

		Counter() {
			super("counts");
		}

		@Override
		protected void specifyArguments(ArgumentSpecification spec) {
			startArg = (IntegerArgument) spec.specArg(new String[] {"-s"}, null, start);
		}

		@Override
		protected void run(ArgumentContext ctx) throws Throwable {
			seen = startArg.getIntValue(ctx);
			if (seen < 0) throw new IllegalStateException("negative");
		}
	}

	@Test
	public void runSpecifiesAgainWithTheFieldsSetAndMapsFailures() {
		Counter c = new Counter();
		assertEquals(0, c.run(new String[0]));
		assertEquals(7, c.seen);
		assertEquals(-1, c.run(new String[] {"-s", "-1"}));
	}
}
