/*
 * Unchecked error without a message, thrown when invitation is switched off.
 */
package ca.pelvirex.web.security.invite;

public class InvitationDisabledException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
