package ca.pelvirex.security.authorize;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.security.user.User;

/**
 * Proves who the user of a request is by an outside credential (a cookie, a token).
 */
@Register
public interface Authorizer {
	/** On a successful login: issues the credential, lasting when remember is set. */
	void authorize(User user, boolean remember) throws SecurityException;

	/** The user the request proves, or null. */
	User isAuthorized() throws SecurityException;

	/** Revokes the credential. */
	void logout();
}
