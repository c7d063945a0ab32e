/*
 * Unchecked security error for an email that has no invited user.
 */
package ca.pelvirex.web.security.invite;

public class NotInvitedException extends SecurityException {
	private static final long serialVersionUID = 1L;
	
	public NotInvitedException(String msg) {
		super(msg);
	}
}
