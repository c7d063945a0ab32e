package ca.pelvirex.java.throwable;

/**
 * Thrown by a feature the code does not provide.
 */
public class NotImplementedException extends UnsupportedOperationException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}
