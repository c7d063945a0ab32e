/*
 * Names a class. The class name is checked while the command line is parsed and loaded when the
 * value is read.
 */
package ca.pelvirex.java.spec.argument;

import java.lang.reflect.Type;

/**
 * An argument naming a class.
 */
public class ClassArgument extends Argument {

	protected ClassArgument() {
	}

	public ClassArgument(String[] names, String description, Type type) {
		super(names, description, type);
	}

	@Override
	protected void check(String value) throws ArgumentException {
		try {
			// With false, the class is loaded without running its static initializers.
			Class.forName(value, false, ClassArgument.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ArgumentException("No such class for " + getPrimaryName() + ": " + value);
		}
	}

	public Class<?> getClassValue(ArgumentContext ctx) {
		String v = getValueAsString(ctx);
		if (v == null) return null;
		try {
			// This call initializes the class. A name that cannot be found becomes an unchecked
			// IllegalArgumentException.
			return Class.forName(v);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No such class for " + getPrimaryName() + ": " + v, e);
		}
	}
}
