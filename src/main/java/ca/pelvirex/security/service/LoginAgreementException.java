package ca.pelvirex.security.service;

/**
 * The credentials are right, but the user has to accept the login agreement first.
 */
public class LoginAgreementException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public LoginAgreementException(String msg) {
		super(msg);
	}
}
