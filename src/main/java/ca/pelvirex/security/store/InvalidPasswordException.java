package ca.pelvirex.security.store;

/**
 * A password the policy refuses; the message says why.
 */
public class InvalidPasswordException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public InvalidPasswordException(String msg) {
		super(msg);
	}
}
