package ca.pelvirex.java.spec.argument;

/**
 * A specification cannot be built or used: a required value is missing or cannot be converted.
 */
public class SpecificationError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SpecificationError(String msg) {
		super(msg);
	}

	public SpecificationError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
