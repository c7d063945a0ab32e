package ca.pelvirex.java.throwable;

/**
 * Thrown by a feature that is planned but not done yet.
 */
public class NotYetImplementedException extends NotImplementedException {
	private static final long serialVersionUID = 1L;

	public NotYetImplementedException() {
	}

	public NotYetImplementedException(String msg) {
		super(msg);
	}
}
