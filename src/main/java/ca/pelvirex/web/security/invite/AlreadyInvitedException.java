/*
 * Unchecked security error with a message, declared by the invitation operations.
 */
package ca.pelvirex.web.security.invite;

public class AlreadyInvitedException extends SecurityException {
	private static final long serialVersionUID = 1L;
	public AlreadyInvitedException(String msg) {
		super(msg);
	}
}
