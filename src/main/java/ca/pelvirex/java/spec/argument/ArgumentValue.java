package ca.pelvirex.java.spec.argument;

/**
 * A value given for an argument, under the name it was given with.
 */
public class ArgumentValue {

	private final Argument argument;
	private final String name;
	private final Object value;

	public ArgumentValue(Argument argument, String name, Object value) {
		this.argument = argument;
		this.name = name;
		this.value = value;
	}

	public Argument getArgument() {
		return argument;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
