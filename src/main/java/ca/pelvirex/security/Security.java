package ca.pelvirex.security;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.security.authorize.Authorizer;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.store.InvalidPasswordException;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The security entry point. The current user is a runAs user if one is active, else the
 * SecureThread's user (the default user when it has none); other threads run as the
 * administrator. Users "admin" and "anonymous" are made on first use of the store.
 */
public final class Security {
	public static final String USER_NAME_ADMIN = "admin";
	public static final String USER_NAME_DEFAULT = "anonymous";
	/** The security log. */
	public static final Logger log = Logger.getLogger(Security.class);
	public static final StringConfigurationEntry CFG_LOGIN_URI = new StringConfigurationEntry("loginURI", "/admin/security/login.page", "Path of the login page");
	public static final Permission PERM_SECURITY_ADMIN = declarePermission(Security.class, "admin");

	private static final ThreadLocal<User> runAsUser = new ThreadLocal<User>();
	private static SecurityStore store;
	private static List<Authorizer> authorizers;

	private Security() {
	}

	public static void log(String msg) {
		log.info(msg);
	}

	/** The store; the first call makes the administrator and the default user if missing. */
	public static SecurityStore getStore() {
		synchronized (Security.class) {
			if (store == null) {
				store = new SecurityStore();
				store.ensureUser(USER_NAME_ADMIN);
				store.ensureUser(USER_NAME_DEFAULT);
			}
		}
		return store;
	}

	public static User getCurrentUser() {
		User u = runAsUser.get();
		if (u != null) return u;
		if (Thread.currentThread() instanceof SecureThread) {
			u = SecureThread.getUser();
			return u != null ? u : getDefaultUser();
		}
		return getAdministratorUser();
	}

	public static User currentUser() {
		return getCurrentUser();
	}

	/** The stored user, or null. */
	public static User getUser(String name) {
		return getStore().getUser(name);
	}

	public static User getUserByEmail(String email) {
		return getStore().getUserByEmail(email);
	}

	public static User getAdministratorUser() {
		return getStore().ensureUser(USER_NAME_ADMIN);
	}

	public static User getDefaultUser() {
		return getStore().ensureUser(USER_NAME_DEFAULT);
	}

	public static boolean isDefaultUser() {
		return USER_NAME_DEFAULT.equals(getCurrentUser().getName());
	}

	public static boolean isAdministratorUser() {
		User u = getCurrentUser();
		return USER_NAME_ADMIN.equals(u.getName()) || u.hasPermission(PERM_SECURITY_ADMIN);
	}

	public static boolean hasPermission(Permission p) {
		return getCurrentUser().hasPermission(p);
	}

	/** Declares "&lt;calling class&gt;.name". */
	public static Permission declarePermission(String name) {
		Class<?> owner = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return declarePermission(owner, name);
	}

	/** Declares "&lt;owner&gt;.name": the same name gives the same permission. */
	public static Permission declarePermission(Class<?> owner, String name) {
		return SecurityStore.declare(owner.getName() + "." + name);
	}

	public static User createUser(String name, String password) {
		return createUser(name, password, null);
	}

	/** A new user, not stored yet, with the roles of the template users. */
	public static User createUser(String name, String password, String email) {
		UserImpl u = new UserImpl(name);
		u.setPassword(password);
		u.setEmail(email);
		u.init();
		return u;
	}

	/** The registered Authorizers, made once. */
	public static synchronized List<Authorizer> getAuthorizers() {
		if (authorizers == null) authorizers = ResourceValue.loadRegisteredInstances(Authorizer.class);
		return authorizers;
	}

	/** The first user an Authorizer finds the request to prove, or null. */
	public static User authorize() {
		for (Authorizer a : getAuthorizers()) {
			User u = a.isAuthorized();
			if (u != null) return u;
		}
		return null;
	}

	/** Runs r on this thread as user; DirtyRunnable's checked exceptions come wrapped. */
	public static void runAs(User user, Runnable r) {
		User before = runAsUser.get();
		runAsUser.set(user);
		try {
			r.run();
		} finally {
			runAsUser.set(before);
		}
	}

	public static void runAsAdmin(Runnable r) {
		runAs(getAdministratorUser(), r);
	}

	/** At least 6 characters, with a letter and a digit. */
	public static void validatePassword(String pass) throws InvalidPasswordException {
		if (pass == null || pass.length() < 6 || !pass.matches(".*[A-Za-z].*") || !pass.matches(".*[0-9].*")) {
			throw new InvalidPasswordException("A password needs at least 6 characters, with a letter and a digit.");
		}
	}

	public static String getLoginURI() {
		return CFG_LOGIN_URI.getStringValue();
	}

	/** The registered concrete UserModule classes. */
	public static Collection<Class<? extends UserModule>> getUserModuleClasses() {
		List<Class<? extends UserModule>> result = new ArrayList<Class<? extends UserModule>>();
		for (Class<UserModule> c : ResourceValue.loadRegisteredClasses(UserModule.class)) {
			if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) result.add(c);
		}
		return result;
	}
}
