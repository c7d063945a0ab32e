package ca.pelvirex.java.spec.argument;

/**
 * A command-line error: an unknown, missing or unusable argument.
 */
public class ArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArgumentException(String msg) {
		super(msg);
	}
}
