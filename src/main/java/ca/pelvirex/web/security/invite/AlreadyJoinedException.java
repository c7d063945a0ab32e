/*
 * Unchecked error thrown when the invitee already exists or has confirmed.
 */
package ca.pelvirex.web.security.invite;

public class AlreadyJoinedException extends SecurityException {
	private static final long serialVersionUID = 1L;
	public AlreadyJoinedException(String msg) {
		super(msg);
	}
}
