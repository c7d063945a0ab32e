/*
 * Checked error meaning the inviter's invitation count has reached zero.
 */
package ca.pelvirex.web.security.invite;

public class NoRemainingInvitationsException extends Exception {
	private static final long serialVersionUID = 1L;
}
