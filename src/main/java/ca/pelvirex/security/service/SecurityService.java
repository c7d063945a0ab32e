package ca.pelvirex.security.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.Service;

import java.io.IOException;
import java.io.InputStream;

/**
 * Logging in and out.
 */
@Publish
public interface SecurityService extends Service {

	@Permission.AnonymousAccess
	User login(String username, String password) throws Exception;

	/** Throws PermissionDeniedException on bad credentials, LoginAgreementException when the agreement waits. */
	@Permission.AnonymousAccess
	User login(String username, String password, boolean remember);

	/** Anyone logged in may log out. */
	@Permission.AnonymousAccess
	boolean logout() throws Exception;

	/** The login agreement, or null when there is none. */
	@Permission.AnonymousAccess
	InputStream getLoginAgreement() throws IOException;
}
