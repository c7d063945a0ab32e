package ca.pelvirex.java.spec.argument;

import java.util.ArrayList;
import java.util.List;

/**
 * The values given for the arguments of a specification. Arguments without a value here fall back
 * to their instance values.
 */
public class ArgumentContext {

	private final List<ArgumentValue> values = new ArrayList<ArgumentValue>();

	public void addArgValue(ArgumentValue v) {
		values.add(v);
	}

	public ArgumentValue getArgValue(Argument a) {
		for (ArgumentValue v : values) {
			if (v.getArgument() == a) return v;
		}
		return null;
	}
}
