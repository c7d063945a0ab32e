package ca.pelvirex.util;

/**
 * Thrown by an operation this installation does not support.
 */
public class NotSupportedError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotSupportedError(String msg) {
		super(msg);
	}
}
