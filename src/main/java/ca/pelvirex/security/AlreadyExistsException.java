package ca.pelvirex.security;

/**
 * A user, role or other named thing of that name exists already.
 */
public class AlreadyExistsException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public AlreadyExistsException(String msg) {
		super(msg);
	}
}
