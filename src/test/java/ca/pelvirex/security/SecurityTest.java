/*
 * Exercises the security API against one repository that all tests in the class share. It covers
 * users, roles and template users, password hashing and login, disabled accounts, SecureThread and
 * logout events. Static setup points the repository at the class folder and sets a cookie secret
 * property before any test runs. Each test uses its own user names because stored users persist
 * from one test to the next. On the test thread, outside runAs or a SecureThread, the current user
 * is the administrator, and several assertions rely on that.
 */
package ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.Jobs;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.service.SecurityServiceImpl;
import ca.pelvirex.security.store.InvalidPasswordException;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.xml.io.ClassTransformer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Users, roles and permissions in a Derby repository in a temporary folder. */
public class SecurityTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Declared on this class, so each permission name carries the class. DELETE is given to no
	 * user here; it is only checked against the administrator and in the denial message.
	 */
	static final Permission READ = Security.declarePermission(SecurityTest.class, "read");
	static final Permission WRITE = Security.declarePermission(SecurityTest.class, "write");
	static final Permission DELETE = Security.declarePermission(SecurityTest.class, "delete");

	@BeforeClass
	public static void repositoryInTmp() {
		Jobs.repositoryIn(tmp.getRoot());
		System.setProperty("ca.pelvirex.web.security.authorize.CookieAuthorizer.cookieSecret", "test");
	}

	/**
	 * Creates the user with an address built from its name, stores it, then reloads it by name, so
	 * callers work on what getUser returns after the store.
	 */
	private static UserImpl stored(String name, String password) {
		UserImpl u = (UserImpl) Security.createUser(name, password, name + "@example.com");
		u.store();
		return (UserImpl) Security.getUser(name);
	}

	/** Runs r on a SecureThread as user and returns what it threw. */
	private static Throwable as(User user, Runnable r) {
		SecureThread t = new SecureThread(user, r);
		// startAndWait blocks until r has ended, so getError is read only after the thread is
		// done. A null user runs as the default user, as the anonymous test shows.
		t.startAndWait();
		return t.getError();
	}

	@Test
	public void permissionsComeDirectlyThroughRolesAndToTheAdministrator() {
		Role editors = Security.getStore().createRole("editors");
		editors.addPermission(WRITE);
		editors.store();
		UserImpl u = stored("erin", "pass12");
		// The role and READ are added to the already stored user, which is then stored again.
		// WRITE reaches erin only through the editors role.
		u.addRole("editors");
		u.addPermission(READ);
		u.store();

		User back = Security.getUser("erin");
		assertTrue(back.hasPermission(READ));
		// hasPermission is checked in three forms: the Permission itself, its name, and class plus
		// short name.
		assertTrue(back.hasPermission(WRITE.getName()));
		assertFalse(back.hasPermission(SecurityTest.class, "delete"));
		assertTrue(Security.getAdministratorUser().hasPermission(DELETE));
		assertTrue(Security.getStore().getPermissions().contains(DELETE));

		// Inside runAs the current user is erin. Once the block returns, the administrator is
		// current again, as the check after it shows.
		Security.runAs(back, () -> {
			assertFalse(Security.isAdministratorUser());
			try {
				DELETE.assertPermission();
				fail();
			} catch (PermissionDeniedException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Permission denied: " + DELETE.getName() + " for user erin"));
			}
		});
		assertTrue(Security.isAdministratorUser());

		// No store call follows removeRole, yet erin reloaded by name no longer has WRITE.
		back.removeRole(editors);
		assertFalse(Security.getUser("erin").hasPermission(WRITE));
	}

	@Test
	public void anonymousIsTheDefaultUserAndHasItsOwnGrants() throws Exception {
		User anon = Security.getDefaultUser();
		// Stored on the default user, so a thread started with no user sees the grant.
		anon.addPermission(READ);
		anon.store();
		assertNull(as(null, () -> {
			assertTrue(Security.isDefaultUser());
			assertEquals("anonymous", Security.getCurrentUser().getName());
			assertTrue(Security.hasPermission(READ));
			assertFalse(Security.hasPermission(WRITE));
		}));
		assertFalse(Security.isDefaultUser());
	}

	@Test
	public void newUsersGetTheRolesOfTheTemplateUsers() {
		Role r = Security.getStore().createRole("registered");
		r.addPermission(READ);
		r.store();
		// A user named template:registered holds the registered role. createUser then gives newbie
		// that role while newbie is still unstored.
		UserImpl template = stored("template:registered", null);
		template.addRole("registered");
		template.store();

		User u = Security.createUser("newbie", "pass12");
		assertTrue(u.isTransient());
		assertEquals("registered", u.getRoles().iterator().next().getName());
		assertTrue(u.hasPermission(READ));
	}

	@Test
	public void passwordIsHashedCheckedAndNeverWrittenToXML() throws Exception {
		UserImpl u = stored("pat", "secret7");
		assertFalse(u.getPasswordHash().contains("secret7"));
		assertTrue(u.checkPassword("secret7"));
		assertFalse(u.checkPassword("secret8"));
		String xml = new ClassTransformer(u).toString();
		// The hash is split on $ and its second piece must not appear either, so no part of the
		// hash ends up in the XML.
		assertFalse(xml, xml.contains("passwordHash") || xml.contains(u.getPasswordHash().split("\\$")[1]));

		SecurityServiceImpl svc = new SecurityServiceImpl();
		assertEquals("pat", svc.login("pat", "secret7").getName());
		// The three-argument login accepts the e-mail address in place of the user name.
		assertEquals("pat", svc.login("pat@example.com", "secret7", false).getName());
		try {
			svc.login("pat", "secret8");
			fail();
		} catch (PermissionDeniedException expected) {
		}

		// Setting a new password clears the change-required flag set just before.
		u.getManagementModule().setPasswordChangeRequired();
		u.setPassword("secret9");
		assertFalse(u.getManagementModule().passwordChangeRequired());

		// abc123 passes, while ab1 (short), abcdefg (letters only) and 1234567 (digits only) must
		// each throw InvalidPasswordException.
		Security.validatePassword("abc123");
		for (String bad : new String[] {"ab1", "abcdefg", "1234567"}) {
			try {
				Security.validatePassword(bad);
				fail(bad);
			} catch (InvalidPasswordException expected) {
			}
		}
	}

	@Test
	public void disabledUsersCannotLogIn() throws Exception {
		UserImpl u = stored("dan", "pass12");
		UserManagementModule umm = u.getManagementModule();
		// The flag is set through the management module and then stored; dan reloaded by name
		// still reports it.
		umm.setDisabled(true);
		u.store();
		try {
			new SecurityServiceImpl().login("dan", "pass12");
			fail();
		} catch (PermissionDeniedException expected) {
		}
		assertTrue(Security.getUser("dan").getManagementModule().isDisabled());
	}

	@Test
	public void secureThreadRunsAsItsUserAndKeepsItsError() {
		User u = stored("sam", "pass12");
		String[] seen = new String[1];
		Throwable error = as(u, () -> {
			seen[0] = Security.getCurrentUser().getName();
			throw new IllegalStateException("boom");
		});
		assertEquals("sam", seen[0]);
		assertEquals("boom", error.getMessage());
		try {
			// Outside a SecureThread, getAugment throws IllegalThreadStateException.
			SecureThread.getAugment("x");
			fail();
		} catch (IllegalThreadStateException expected) {
		}
	}

	@Test
	public void logoutSendsLogoutEventAndDropsTheUser() throws Exception {
		// Capacity one: a second LogoutEvent during this test would make add throw an
		// IllegalStateException inside the listener.
		BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(1);
		MessageBus.subscribe(LogoutEvent.class, (n, e) -> events.add(e));
		stored("lou", "pass12");
		String[] after = new String[1];
		// Runs on a SecureThread with no user, so the login and logout happen away from the
		// administrator on the test thread.
		assertNull(as(null, () -> {
			try {
				SecurityServiceImpl svc = new SecurityServiceImpl();
				svc.login("lou", "pass12");
				assertEquals("lou", Security.getCurrentUser().getName());
				assertTrue(svc.logout());
				after[0] = Security.getCurrentUser().getName();
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped. as returns the
				// wrapper, and assertNull then fails with it.
				throw new RuntimeException(e);
			}
		}));
		assertEquals("anonymous", after[0]);
		// Polled with a five-second wait rather than read at once.
		LogoutEvent e = (LogoutEvent) events.poll(5, TimeUnit.SECONDS);
		assertNotNull(e);
		assertEquals("lou", e.user.getName());
	}
}
