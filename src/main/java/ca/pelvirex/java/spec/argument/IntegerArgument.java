/*
 * Holds a whole-number argument. Its value is kept as text and parsed on each read, with
 * surrounding whitespace ignored.
 */
package ca.pelvirex.java.spec.argument;

import java.lang.reflect.Type;

/**
 * An argument whose value is a whole number.
 */
public class IntegerArgument extends Argument {

	protected IntegerArgument() {
	}

	public IntegerArgument(String[] names, String description, Type type) {
		super(names, description, type);
	}

	@Override
	protected void check(String value) throws ArgumentException {
		try {
			// Trimming makes " 42" pass the check, just as getIntValue accepts it.
			Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ArgumentException("Not a number for " + getPrimaryName() + ": " + value);
		}
	}

	public void setInstanceValue(int value) {
		setInstanceValue(String.valueOf(value));
	}

	/** @throws IllegalStateException when neither a value nor an instance value is there */
	public int getIntValue(ArgumentContext ctx) {
		String v = getValueAsString(ctx);
		if (v == null) throw new IllegalStateException("No value for " + getPrimaryName());
		return Integer.parseInt(v.trim());
	}

	public int getIntValue(ArgumentContext ctx, int dflt) {
		String v = getValueAsString(ctx);
		// The default is used only when there is no value at all. A value that is not a number
		// still throws NumberFormatException.
		return v == null ? dflt : Integer.parseInt(v.trim());
	}
}
