/*
 * Authenticates a user by name or e-mail, holds back the login while an agreement is pending, and
 * ends the session. Each login path runs check, then the agreement test, then enter. enter binds
 * the user to the current SecureThread and calls each Authorizer in turn. logout asks each
 * Authorizer to log out, notifies the message bus and only then drops the thread's user.
 */
package ca.pelvirex.security.service;

import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.security.LogoutEvent;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.authorize.Authorizer;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModuleImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Checks the password, the disabled flag and the login agreement, makes the user the thread's
 * user and lets every Authorizer issue its credential.
 */
public class SecurityServiceImpl implements SecurityService {
	/**
	 * An agreement is pending only while ResourceManager finds a resource at this path; with none,
	 * the login skips the agreement test and getLoginAgreement returns null.
	 */
	public static final String AGREEMENT = "var/security/agreement.html";

	public SecurityServiceImpl() {
	}

	public User login(String username, String password) throws Exception {
		return login(username, password, false);
	}

	public User login(String username, String password, boolean remember) {
		UserImpl u = check(username, password);
		// This form cannot record acceptance, so a pending agreement raises
		// LoginAgreementException here, where the four-argument form raises
		// PermissionDeniedException.
		if (ResourceManager.getResource(AGREEMENT) != null && !module(u).isAgreementAccepted()) {
			throw new LoginAgreementException("The login agreement must be accepted first.");
		}
		return enter(u, remember);
	}

	/** Records the acceptance; without it, a pending agreement denies the login. */
	public User login(String username, String password, boolean remember, boolean acceptedAgreement) {
		UserImpl u = check(username, password);
		UserManagementModuleImpl umm = module(u);
		if (ResourceManager.getResource(AGREEMENT) != null && !umm.isAgreementAccepted()) {
			if (!acceptedAgreement) throw new PermissionDeniedException("Login agreement not accepted by: " + username);
			// The acceptance is stored through the module itself, because enter never stores the
			// user.
			umm.setAgreementAccepted(true);
			umm.store();
		}
		return enter(u, remember);
	}

	private static UserManagementModuleImpl module(User u) {
		// For a UserImpl this loads the stored module or makes an unstored one, so it does not
		// return null.
		return (UserManagementModuleImpl) u.getManagementModule();
	}

	/** The user by name or e-mail, when the password matches and the user is not disabled. */
	private static UserImpl check(String username, String password) {
		User u = Security.getUser(username);
		// Falling back to e-mail lets the login name be either one.
		if (u == null) u = Security.getUserByEmail(username);
		// An unknown user, a wrong password and a disabled account all give the same log line and
		// the same exception.
		if (u == null || !((UserImpl) u).checkPassword(password) || module(u).isDisabled()) {
			Security.log("Failed login as: " + username);
			throw new PermissionDeniedException("Bad user or password for: " + username);
		}
		return (UserImpl) u;
	}

	private static User enter(User u, boolean remember) {
		// Only a SecureThread carries a user; on other threads the Authorizers still run and the
		// user is returned.
		if (Thread.currentThread() instanceof SecureThread) SecureThread.setUser(u);
		for (Authorizer a : Security.getAuthorizers()) {
			try {
				a.authorize(u, remember);
			} catch (RuntimeException e) {
				Security.log.warn("Authorizer " + a + " failed for: " + u.getName(), e);
			}
		}
		Security.log("Logged in: " + u.getName());
		return u;
	}

	/** Revokes the Authorizers' credentials, sends a LogoutEvent and drops the thread's user. */
	public boolean logout() throws Exception {
		User u = Security.getCurrentUser();
		for (Authorizer a : Security.getAuthorizers()) {
			try {
				a.logout();
			} catch (RuntimeException e) {
				Security.log.warn("Authorizer " + a + " failed to log out: " + u.getName(), e);
			}
		}
		// The event is sent while the thread still holds the user.
		MessageBus.notify(this, new LogoutEvent(u));
		SecureThread.logout();
		Security.log("Logged out: " + u.getName());
		return true;
	}

	public InputStream getLoginAgreement() throws IOException {
		URL u = ResourceManager.getResource(AGREEMENT);
		// The caller owns the stream and must close it.
		return u == null ? null : u.openStream();
	}
}
