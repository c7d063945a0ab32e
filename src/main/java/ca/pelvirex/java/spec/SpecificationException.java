package ca.pelvirex.java.spec;

/**
 * A specification of a class, method or service cannot be made.
 */
public class SpecificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SpecificationException(String msg) {
		super(msg);
	}

	public SpecificationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
