/*
 * Runs the server as a separate process in an empty temporary working directory holding the
 * committed views, with outbound mail sent to a GreenMail SMTP server on a free port, and checks
 * the security services end to end over HTTP. Tests run in name order and share state: the admin
 * client logged in by the first test, the users, roles and permissions created along the way, and
 * the mail received. Each request goes through Client, whose cookie jar carries the session and
 * login cookies and whose get reports the status with either the redirect target or the body. Mail
 * is read through mail, which polls GreenMail; the last test restarts the server.
 */
package ca.pelvirex.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.java;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.write;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.service.http.HttpRemoteServices;
import ca.pelvirex.web.WebService;
import ca.pelvirex.web.security.authorize.SSOCookieFetcher;
import test.ca.pelvirex.web.security.SecuredService;

/**
 * The security web jobs, through WebService started in an empty working directory with the committed
 * views and GreenMail for the mail: first-run setup, logging in and out, user administration,
 * reminders, registration, invitations and the remote clients, then a restart. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityWebJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	/**
	 * Receives all mail the server sends; startServer passes its port to the server as a system
	 * property.
	 */
	private static GreenMail smtp;
	private static Process server;
	/**
	 * Every Client reads this on each request, so after a restart all clients reach the new port.
	 */
	private static String base;
	/** Logged in as admin from the setup on. */
	private static Client admin = new Client();

	/**
	 * Service calls are GET requests to /svc naming the class, with exec naming the method
	 * signature; the arguments follow as query parameters.
	 */
	private static final String SWS = "/svc/ca.pelvirex.web.security.SecurityWebService?exec=";
	private static final String INV = "/svc/ca.pelvirex.web.security.invite.InvitationService?exec=";
	private static final String REG = "/svc/ca.pelvirex.web.security.register.RegistrationService?exec=";
	/**
	 * Calls the secured delete method with fixed arguments, to test who may call it.
	 */
	private static final String DELETE = "/svc/test.ca.pelvirex.service.TutorialSecureService?exec=deletePerson(String,String)&firstName=A&lastName=B";

	@BeforeClass
	public static void start() throws Exception {
		// Bound to loopback on a free port; startServer hands this port to the server.
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		dir = tmp.getRoot();
		// No is.initialized marker is written here, so the first request goes to setup.
		for (String p : new String[] {"html", "var/site", "var/templates", "var/security", "lib/xsl"}) {
			copy(p, dir);
		}
		// shows the session's captcha, which the test cannot read from the image
		write(dir, "html/captcha.page", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><p id=\"c\"><xsl:value-of select=\"/*/session/captcha\"/></p></xsl:template></xsl:stylesheet>");
		// Renders a secured service call through the page tags, so a refused call shows up as an
		// error page.
		write(dir, "html/secured.page", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><svc sig=\"test.ca.pelvirex.web.security.SecuredService.test()\" op=\"x\"/></xsl:template></xsl:stylesheet>");
		startServer();
	}

	/**
	 * Options given before the main class are JVM options, which the last test uses to allow
	 * restarts; the mail host and port are always added so that the server mails GreenMail.
	 */
	private static void startServer(String... jvmOptions) throws Exception {
		int port = freePort();
		base = "http://127.0.0.1:" + port;
		List<String> args = new java.util.ArrayList<String>(List.of(jvmOptions));
		args.addAll(List.of("-Dca.pelvirex.mail.OutboundMailSettings.smtpHost=127.0.0.1",
				"-Dca.pelvirex.mail.OutboundMailSettings.smtpPort=" + smtp.getSmtp().getPort(), WebService.class.getName(), "-b",
				"127.0.0.1", "-p", "" + port, "--quick"));
		server = serve(dir, "", args.toArray(new String[0]));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.destroy();
		server.waitFor();
		smtp.stop();
	}

	/** A browser (or, as "curl", a service client) with its own cookies; it follows no redirects. */
	static class Client {
		/**
		 * A null store selects the default in-memory store, and ACCEPT_ALL keeps every cookie,
		 * including cookies for another domain.
		 */
		final CookieManager jar = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		/**
		 * The user agent decides how the server answers: as curl, a refused or failed call returns
		 * a status and message instead of a redirect to the login page.
		 */
		String agent = "Mozilla/5.0";
		String referer;
		/** The host asked for, through the server as a proxy; null for the server's own address. */
		String host;

		/** The status, then the Location (without the session id) or the body. */
		String get(String path, String... args) throws Exception {
			// Appends each name and value pair URL-encoded after an &, so a path that is given
			// arguments must already carry a query; an odd count would throw on args[i + 1].
			for (int i = 0; i < args.length; i += 2) {
				path += "&" + args[i] + "=" + URLEncoder.encode(args[i + 1], "UTF-8");
			}
			URI u = URI.create(base + path);
			// With host set, the URL carries that host name and the server's port, and the request
			// goes through the server as an HTTP proxy, so the server sees the other host name.
			HttpURLConnection c = (HttpURLConnection) (host == null ? u.toURL().openConnection()
					: new URL("http", host, u.getPort(), u.getRawPath() + "?" + u.getRawQuery())
							.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(u.getHost(), u.getPort()))));
			// Redirects are not followed, so the test can check the 301 status and its target.
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("User-Agent", agent);
			if (referer != null) c.setRequestProperty("Referer", referer);
			// Cookies from this client's jar are added to the request by hand, looked up by the
			// server URI even when host is set.
			for (Map.Entry<String, List<String>> h : jar.get(u, new HashMap<String, List<String>>()).entrySet()) {
				for (String v : h.getValue()) {
					c.addRequestProperty(h.getKey(), v);
				}
			}
			int code = c.getResponseCode();
			// The response's cookies are stored under the server URI, so later requests by the
			// same client send them back.
			jar.put(u, c.getHeaderFields());
			if (c.getHeaderField("Location") != null) {
				// Strips the scheme and host and any ;jsessionid= part, so a Location made of
				// scheme, host and /a.page;jsessionid=X?op=y gives 301 /a.page?op=y.
				return code + " " + c.getHeaderField("Location").replaceAll("^http://[^/]*|;jsessionid=[^?]*", "");
			}
			// For statuses of 400 and above, the body is in the error stream.
			try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
				return code + " " + new String(in.readAllBytes(), "UTF-8");
			}
		}

		/**
		 * The name in the site template's user span on the home page, which is anonymous when no
		 * one is logged in.
		 */
		String user() throws Exception {
			return find("<span class=\"user\">([^<]*)<", get("/"));
		}

		/**
		 * Asks to be remembered, so a successful login also sets the SSOAuth cookie.
		 */
		String login(String user, String pass) throws Exception {
			return get(SWS + "login(String,String,String,boolean)", "userName", user, "password", pass, "redirect", "/", "remember", "true");
		}

		/**
		 * Adds a version 0 cookie for path / under the server URI, which is sent on every later
		 * request as a plain name and value.
		 */
		void give(String name, String value) {
			HttpCookie c = new HttpCookie(name, value);
			c.setVersion(0);
			c.setPath("/");
			jar.getCookieStore().add(URI.create(base), c);
		}

		/**
		 * Returns the value of the first stored cookie with that name, or null if there is none.
		 */
		String cookie(String name) {
			for (HttpCookie c : jar.getCookieStore().getCookies()) {
				if (c.getName().equals(name)) return c.getValue();
			}
			return null;
		}
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in:\n" + text, m.find());
		return m.group(1);
	}

	/** The HTML of the count-th mail to address, and the path of its first link. */
	private static String[] mail(String address, int count) throws Exception {
		MimeMessage[] got = null;
		// Polls every 100 ms for up to 20 seconds until count mails have arrived for the address,
		// then requires exactly that many.
		for (int i = 0; i < 200 && (got = smtp.getReceivedMessagesForDomain(address)).length < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, got.length);
		String html = (String) got[count - 1].getContent();
		// The first link loses its host and port, and &amp; is turned back into &, so the path can
		// be passed straight to Client.get.
		return new String[] {got[count - 1].getSubject() + "\n" + html, find("href=\"http://127.0.0.1:\\d+(/[^\"]*)\"", html).replace("&amp;", "&")};
	}

	private static void assertHas(String text, String... parts) {
		for (String p : parts) {
			assertTrue(p + " in:\n" + text, text.contains(p));
		}
	}

	@Test
	public void a_firstStartGoesToTheSetupPageWhichConfirmsTheAdministrator() throws Exception {
		// Without the initialized marker, the home page redirects to the setup page.
		assertEquals("301 /admin/setup/security.page", admin.get("/"));
		assertHas(admin.get("/admin/setup/security.page"), "200 ", "exec=setupAP(String,String)", "name=\"value\"", "name=\"email\"");
		// setupAP takes the administrator's password and email, creates the marker and leaves this
		// client logged in as admin.
		assertEquals("301 /", admin.get(SWS + "setupAP(String,String)", "value", "adminpw1", "email", "admin@example.org"));
		assertTrue(new File(dir, "is.initialized").exists());
		assertEquals("admin", admin.user());
		assertHas(admin.get(SWS + "getCurrentUser()"), "<email>admin@example.org</email>", "<confirmed>true</confirmed>");
		// Setup refuses to run a second time.
		assertHas(admin.get(SWS + "assertCanSetupAP()"), "500 ", "Administrator password has already been set.");
	}

	@Test
	public void b_loginRefusesWaitsRemembersAsksForTheAgreementAndLogsOut() throws Exception {
		Client c = new Client();
		// A wrong password sends a browser back to the login page, which shows a message.
		assertEquals("301 /admin/security/login.page", c.login("admin", "wrong1"));
		assertHas(c.get("/admin/security/login.page"), "Access denied. Please log in.", "exec=login(String,String,String,boolean)");
		assertEquals("301 /", c.login("admin", "adminpw1"));
		assertEquals("admin", c.user());
		// remember me: the SSO cookie alone logs a new client in, until logout
		Client other = new Client();
		String sso = c.cookie("SSOAuth");
		other.give("SSOAuth", sso);
		assertEquals("admin", other.user());
		assertEquals("301 /", c.get(SWS + "logout(String)", "redirect", "/"));
		assertEquals("anonymous", c.user());
		// sent to authorize from another site, a visitor stays on this one after logging in
		Client v = new Client();
		v.referer = "http://elsewhere.example/away";
		// authorize() is called first with a foreign Referer; the login that follows still
		// redirects to /.
		v.get(SWS + "authorize()");
		assertEquals("301 /", v.get(SWS + "login(String,String)", "userName", "admin", "password", "adminpw1"));

		Client t = new Client();
		// Six wrong attempts trip the limit, after which even the right password is refused with a
		// wait.
		for (int i = 0; i < 6; i++) {
			t.login("admin", "wrong1");
		}
		assertHas(t.login("admin", "adminpw1"), "500 ", "Too many login attempts.  Please retry in ");

		// Copying the sample agreement into place turns the agreement on; it is deleted again
		// below so that later tests log in directly.
		Files.copy(new File(dir, "var/security/agreement.sample.html").toPath(), new File(dir, "var/security/agreement.html").toPath());
		Client a = new Client();
		// Until the agreement is accepted, the login is held back and the client stays anonymous.
		assertEquals("301 /admin/security/login.page?op=showLoginAgreement", a.login("admin", "adminpw1"));
		assertEquals("anonymous", a.user());
		assertHas(a.get("/admin/security/login.page?op=showLoginAgreement"), "Terms of use", "exec=acceptLoginAgreement(boolean)");
		assertEquals("301 /", a.get(SWS + "acceptLoginAgreement(boolean)", "accepted", "true"));
		assertEquals("admin", a.user());
		// accepting it does not skip a required password change
		admin.get(SWS + "createUser(String,String,String,String,boolean,String)", "name", "pat", "password", "patpw11", "email", "pat@example.org",
				"requirePassChange", "true");
		Client p = new Client();
		p.login("pat", "patpw11");
		// pat must change the password, so accepting leads to the change page rather than to /.
		assertEquals("301 /security/reset?op=changePassword", p.get(SWS + "acceptLoginAgreement(boolean)", "accepted", "true"));
		new File(dir, "var/security/agreement.html").delete();

		// no user name matches no user, not the first one without an e-mail (here the administrator)
		admin.get(SWS + "updateUser(String,String,String,String,String,String,boolean)", "oldName", "admin", "name", "admin",
				"requirePassChange", "false");
		// The update above sent no email, leaving the administrator as a user without one; a login
		// that names no user must still fail.
		assertEquals("301 /admin/security/login.page", new Client().get(SWS + "login(String,String)", "password", "adminpw1"));
	}

	@Test
	public void c_theAdministratorManagesUsersRolesAndGrantsWhichHoldExactly() throws Exception {
		// The role is created as cleaners and renamed to deleters, which the following tests use.
		admin.get(SWS + "createRole(String)", "roleName", "cleaners");
		// updateRole(roleName, desc, oldName) renames
		assertHas(admin.get(SWS + "updateRole(String,String,String)", "roleName", "deleters", "desc", "may delete", "oldName", "cleaners"),
				"<name>deleters</name>", "<description>may delete</description>");
		// A Role and a List are sent as XML values, each with a _type parameter naming its class;
		// the list gives its length in permissions_num and its items as permissions1, permissions2
		// and so on.
		admin.get(SWS + "addPermissions(Role,List)", "role", "<role><name>deleters</name></role>", "role_type",
				"ca.pelvirex.security.store.RoleImpl", "permissions_num", "1", "permissions1",
				"<p><name>test.ca.pelvirex.service.TutorialSecureService.delete</name></p>", "permissions1_type",
				"ca.pelvirex.security.store.PermissionImpl");
		String create = SWS + "createUser(String,String,String,String,boolean,String)";
		// erin holds the delete permission through the deleters role, while frank gets only
		// getUser, granted directly.
		assertHas(admin.get(create, "name", "erin", "password", "erinpw1", "email", "erin@example.org", "requirePassChange", "false",
				"roles", "deleters"), "<name>erin</name>", "<email>erin@example.org</email>");
		admin.get(create, "name", "frank", "password", "frankpw1", "email", "frank@example.org", "requirePassChange", "false");
		// addPermissions(userName, ...) grants to that user
		admin.get(SWS + "addPermissions(String,List)", "userName", "frank", "permissions_num", "1", "permissions1",
				"<p><name>ca.pelvirex.web.security.SecurityWebService.getUser</name></p>", "permissions1_type",
				"ca.pelvirex.security.store.PermissionImpl");

		Client erin = new Client(), frank = new Client();
		// As curl, refusals come back as 500 with the exception XML instead of a redirect.
		erin.agent = frank.agent = "curl";
		erin.login("erin", "erinpw1");
		frank.login("frank", "frankpw1");
		assertTrue(erin.get(DELETE).startsWith("200 "));
		// a logged-in user is refused with the exception, which a remote client raises
		String refused = "500 <exception type=\"ca.pelvirex.security.PermissionDeniedException\"><message><![CDATA[\nPermission denied: ";
		assertHas(erin.get(SWS + "getUser(String)", "userName", "erin"), refused + "ca.pelvirex.web.security.SecurityWebService.getUser for user erin");
		assertHas(frank.get(DELETE), refused + "test.ca.pelvirex.service.TutorialSecureService.delete for user frank");
		assertHas(frank.get(SWS + "getUser(String)", "userName", "frank"), "200 ", "<name>frank</name>");
		// Creating a role needs the service's admin permission, which frank lacks.
		assertHas(frank.get(SWS + "createRole(String)", "roleName", "x"), refused + "ca.pelvirex.web.security.SecurityWebService.admin for user frank");
		try {
			// A remote client of SecuredService, built with frank's credentials and the server's
			// port, raises the refusal as a RuntimeException caused by PermissionDeniedException.
			new HttpRemoteServices("frank", "frankpw1", "127.0.0.1", Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)))
					.takeService(SecuredService.class).test();
			fail();
		} catch (RuntimeException e) {
			assertTrue("" + e.getCause(), e.getCause() instanceof PermissionDeniedException);
		}
		assertHas(frank.get("/secured.page"), "500 ", "<h1>Error 500</h1>", "Permission denied: test.ca.pelvirex.web.security.SecuredService.test for user frank");
		// an anonymous service client is asked for Basic credentials, a browser goes to the login page
		HttpURLConnection c = (HttpURLConnection) URI.create(base + DELETE).toURL().openConnection();
		assertEquals(401, c.getResponseCode());
		assertEquals("Basic realm=\"\"", c.getHeaderField("WWW-Authenticate"));
		assertEquals("301 /admin/security/login.page", new Client().get(DELETE));

		// Logging out through SecurityService makes frank anonymous, so the delete is now refused
		// with 401.
		assertTrue(frank.get("/svc/ca.pelvirex.security.service.SecurityService?exec=logout()").startsWith("200 "));
		assertEquals("401 Permission denied: test.ca.pelvirex.service.TutorialSecureService.delete for user anonymous", frank.get(DELETE));

		// A disabled account and a deleted one are refused with the same message.
		admin.get(SWS + "setDisabled(String,boolean)", "userName", "erin", "disabled", "true");
		admin.get(SWS + "deleteUser(String)", "userName", "frank");
		assertEquals("401 Bad user or password for: erin", new Client() {{ agent = "curl"; }}.login("erin", "erinpw1"));
		assertEquals("401 Bad user or password for: frank", new Client() {{ agent = "curl"; }}.login("frank", "frankpw1"));

		// the description is saved, and kept by a module page, which does not send it
		assertHas(admin.get(SWS + "updateUser(String,String,String,String,String,String,boolean)", "oldName", "erin", "name", "erin", "email",
				"erin@example.org", "description", "cleans", "requirePassChange", "false"), "<description>cleans</description>");
		// a module page: the language of erin
		String page = "/admin/security/module/LanguageUserModuleImpl.page?user=erin";
		assertHas(admin.get(SWS + "getEditableUserModules(String)", "userName", "erin"), "<configName>LanguageUserModuleImpl</configName>");
		assertHas(admin.get(page), "exec=updateUser(", "name=\"language\"");
		// Saving from the module page sends no description, yet the earlier description is still
		// there afterwards.
		assertEquals("301 " + page, admin.get(SWS + "updateUser(String,String,String,String,String,String,boolean)", "redirect", page,
				"oldName", "erin", "name", "erin", "email", "erin@example.org", "requirePassChange", "false", "language", "fr"));
		assertHas(admin.get(page), "value=\"fr\" name=\"language\"");
		assertHas(admin.get(SWS + "getUser(String)", "userName", "erin"), "<description>cleans</description>");
	}

	@Test
	public void c_usersWithTheServiceAdminPermissionGiveNoRolesAndChangeTheirPasswordWithTheCurrentOne() throws Exception {
		String create = SWS + "createUser(String,String,String,String,boolean,String)";
		// dana holds only SecurityWebService.admin, and the empty roles list shows that a user
		// created by dana gets no roles.
		admin.get(create, "name", "dana", "password", "danapw1", "email", "dana@example.org", "requirePassChange", "false");
		admin.get(SWS + "addPermissions(String,List)", "userName", "dana", "permissions_num", "1", "permissions1",
				"<p><name>ca.pelvirex.web.security.SecurityWebService.admin</name></p>", "permissions1_type",
				"ca.pelvirex.security.store.PermissionImpl");
		Client dana = new Client();
		dana.login("dana", "danapw1");
		assertHas(dana.get(create, "name", "eve", "password", "evepw11", "email", "eve@example.org", "requirePassChange", "false", "roles",
				"deleters"), "<name>eve</name>", "<roles type=\"java.util.ArrayList\"/>");
		String update = SWS + "updateUser(String,String,String,String,String,String,boolean)";
		// Changing one's own password needs the current one: a wrong one is refused, and the right
		// one lets the new password log in.
		assertHas(dana.get(update, "oldName", "dana", "name", "dana", "currentPassword", "wrong", "password", "danapw2", "email", "dana@example.org",
				"requirePassChange", "false"), "500 ", "The current password is wrong.");
		assertTrue(dana.get(update, "oldName", "dana", "name", "dana", "currentPassword", "danapw1", "password", "danapw2", "email",
				"dana@example.org", "requirePassChange", "false").startsWith("200 "));
		assertEquals("301 /", new Client().login("dana", "danapw2"));
	}

	@Test
	public void d_aReminderMailsANewPasswordAndItsLinkLetsTheUserChooseOne() throws Exception {
		admin.get(SWS + "createUser(String,String,String,String,boolean,String)", "name", "gail", "password", "gailpw1", "email",
				"gail@example.org", "requirePassChange", "false");
		Client c = new Client();
		// sendReminder accepts the user name in its email parameter and redirects to the given
		// page.
		assertEquals("301 /security/reset/?op=sent", c.get(SWS + "sendReminder(String)", "email", "gail", "redirect", "/security/reset/?op=sent"));
		String[] m = mail("gail@example.org", 1);
		// The mail carries a reset code; its link opens a form already holding the name and code,
		// and the code then serves as the old password.
		String code = find("reset to: <b>(\\w+)<", m[0]);
		assertHas(c.get(m[1]), "name=\"userName\" type=\"text\" value=\"gail\"", "value=\"" + code + "\"");
		assertEquals("301 /", c.get(SWS + "changePassword(String,String,String)", "userName", "gail", "oldPassword", code, "newPassword", "gailnew2"));
		assertEquals("301 /", new Client().login("gail", "gailnew2"));
		// an account without an e-mail keeps its password
		admin.get(SWS + "createUser(String,String,String,String,boolean,String)", "name", "nomail", "password", "nomailpw1", "requirePassChange", "false");
		Client n = new Client();
		// Without an email, the reminder fails and the old password still works.
		assertHas(n.get(SWS + "sendReminder(String)", "email", "nomail"), "No registered user for email: nomail");
		assertEquals("301 /", n.login("nomail", "nomailpw1"));
	}

	@Test
	public void e_registrationMailsALinkThatConfirmsAndLogsIn() throws Exception {
		Client c = new Client();
		assertHas(c.get("/security/register/index.page"), "exec=addUser(String,String,String,String,String)", "name=\"language\"");
		// Fetching the image stores a new captcha in the session, which captcha.page then shows.
		c.get("/images/captcha.jpg");
		String captcha = find("id=\"c\"[^>]*>(\\w+)<", c.get("/captcha.page"));
		String add = REG + "addUser(String,String,String,String,String)";
		// A password mismatch and a wrong captcha are each refused; the captcha still works
		// afterwards, and its lower-case form is accepted.
		assertHas(c.get(add, "name", "hal", "pass", "halpw11", "passVerify", "halpw12", "email", "hal@example.org", "captcha", captcha),
				"500 ", "password and verification don't match");
		assertHas(c.get(add, "name", "hal", "pass", "halpw11", "passVerify", "halpw11", "email", "hal@example.org", "captcha", "nope"),
				"500 ", "Invalid captcha.  Please re-verify.");
		assertEquals("301 /security/register/?op=sent", c.get(add, "name", "hal", "pass", "halpw11", "passVerify", "halpw11", "email",
				"hal@example.org", "captcha", captcha.toLowerCase(), "redirect", "/security/register/?op=sent"));
		assertHas(c.get("/security/register/index.page?op=sent"), "A verification email has been sent to hal@example.org");

		String[] m = mail("hal@example.org", 1);
		assertHas(m[0], "Confirm your account, hal");
		// a registrant is no invitee
		assertFalse(admin.get(INV + "getOutstandingInvitees()").contains("<name>hal</name>"));
		// Following the mailed link gives a redirect, and substring(4) drops the status and space,
		// so 301 /x gives /x.
		String link = c.get(m[1]).substring(4);
		assertHas(c.get(link), "exec=confirm(String,String)", "name=\"user\" type=\"hidden\" value=\"hal\"");
		// The confirmation code comes from the mailed link, and confirming logs the client in.
		String code = find("code=(\\w+)", m[1]);
		assertEquals("anonymous", c.user());
		assertEquals("301 /", c.get(REG + "confirm(String,String)", "user", "hal", "code", code));
		assertEquals("hal", c.user());

		// without a name, the registrant is confirmed by the mailed link too
		Client d = new Client();
		d.get("/images/captcha.jpg");
		d.get(add, "pass", "nonepw11", "passVerify", "nonepw11", "email", "noname@example.org", "captcha", find("id=\"c\"[^>]*>(\\w+)<", d.get("/captcha.page")));
		m = mail("noname@example.org", 1);
		// The generated user name is read from the link's user parameter.
		assertEquals("301 /", d.get(REG + "confirm(String,String)", "user", find("user=([^&]*)", m[1]), "code", find("code=(\\w+)", m[1])));
	}

	@Test
	public void f_anInviteeJoinsThroughTheMailedLink() throws Exception {
		// The administrator invites without a captcha; until joining, the invitee is named by the
		// email, and joinRedirect keeps its own query.
		assertHas(admin.get(INV + "invite(String,String,String)", "email", "ivy@example.org", "captcha", "", "joinRedirect",
				"/index.page?a=1&b=2"), "<name>ivy@example.org</name>");
		String[] m = mail("ivy@example.org", 1);
		assertHas(m[0], "admin invites you");
		assertHas(admin.get(INV + "getOutstandingInvitees()"), "<name>ivy@example.org</name>");
		assertTrue(admin.get(INV + "reinvite(String)", "email", "ivy@example.org").startsWith("200 "));
		// A reinvitation mails the same link.
		assertEquals(m[1], mail("ivy@example.org", 2)[1]);

		Client c = new Client();
		c.get("/");
		String page = c.get(m[1].replace("/register/?", "/register/index.page?"));
		assertHas(page, "exec=addInvitedUser(", "<b>ivy@example.org</b>");
		c.get("/images/captcha.jpg");
		String captcha = find("id=\"c\"[^>]*>(\\w+)<", c.get("/captcha.page"));
		// confirm and redir are copied from the link; after joining, the client is sent to the
		// joinRedirect target with its query intact.
		assertEquals("301 /index.page?a=1&b=2", c.get(INV + "addInvitedUser(String,String,String,String,String,String,String)", "name", "ivy",
				"pass", "ivypw11", "passVerify", "ivypw11", "email", "ivy@example.org", "captcha", captcha, "confirm",
				find("confirm=(\\w+)", m[1]), "redir", find("redir=(.*)", m[1])));
		assertEquals("ivy", c.user());
		// No invitee remains, and reinviting the new member is refused.
		assertEquals("200 <result type=\"java.util.ArrayList\"/>", admin.get(INV + "getOutstandingInvitees()").trim());
		assertHas(admin.get(INV + "reinvite(String)", "email", "ivy@example.org"), "ivy@example.org has already joined.");
	}

	@Test
	public void f_theInvitationOfAUserIsMadeAndCountedInTheirName() throws Exception {
		admin.get(SWS + "createUser(String,String,String,String,boolean,String)", "name", "jill", "password", "jillpw11", "email", "jill@example.org",
				"requirePassChange", "false");
		String p = "ca.pelvirex.security.store.PermissionImpl";
		// jill gets the inviter permission of both services, which lets a non-administrator
		// invite.
		admin.get(SWS + "addPermissions(String,List)", "userName", "jill", "permissions_num", "2", "permissions1",
				"<p><name>ca.pelvirex.web.security.invite.InvitationService.inviter</name></p>", "permissions1_type", p, "permissions2",
				"<p><name>ca.pelvirex.web.security.SecurityWebService.inviter</name></p>", "permissions2_type", p);
		Client jill = new Client();
		jill.login("jill", "jillpw11");
		jill.get("/images/captcha.jpg");
		String captcha = find("id=\"c\"[^>]*>(\\w+)<", jill.get("/captcha.page"));
		// Unlike the administrator, jill must pass the session's captcha, and the invitation is
		// made in jill's name.
		assertHas(jill.get(INV + "invite(String,String,String)", "email", "kim@example.org", "captcha", captcha), "<name>jill</name>");
		assertHas(mail("kim@example.org", 1)[0], "jill invites you");
		// counted on jill's module (an unlimited count stays, the date is set)
		assertHas(jill.get(SWS + "getCurrentUser()"), "<lastInvitationDate>");
	}

	@Test
	public void g_remoteClientsIdCheckSSOCookieFetcherTutorialAndRestart() throws Exception {
		String svc = "/svc/ca.pelvirex.web.security.idcheck.IdCheckService?exec=idCheck()";
		// preregister takes a:b: followed by the hex-encoded redirect target, so /done becomes
		// 2f646f6e65; it answers with a key made of R and digits.
		String key = find("200 (R\\d+)", new Client().get(svc + "&preregister=a:b:" + String.format("%x", new java.math.BigInteger(1, "/done".getBytes()))));
		// The key reaches admin as the idcheck.request cookie. idCheck then redirects to the
		// preregistered target and sets an idcheck cookie, which a fresh client checks, reading OK
		// and the user name.
		admin.give("idcheck.request", key);
		assertEquals("301 /done", admin.get(svc));
		assertEquals("200 OK\nadmin\n2.0.20", new Client().get(svc + "&check_cookie=" + admin.cookie("idcheck")).trim());
		// on a host under a two-label public suffix, a redirect to another site under that suffix is refused
		key = find("200 (R\\d+)", new Client().get(svc + "&preregister=a:b:" + String.format("%x", new java.math.BigInteger(1, "http://other.co.uk/done".getBytes()))));
		Client away = new Client();
		// The server is reached under that host name through the proxy, so the redirect target and
		// the SSOAuth domain are judged against it.
		away.host = "app.example.co.uk";
		away.login("admin", "adminpw1");
		away.give("idcheck.request", key);
		assertEquals("301 /", away.get(svc));
		// and the login cookie is the site's, not the suffix's
		assertEquals("[.example.co.uk]", away.jar.getCookieStore().getCookies().stream()
				.filter(c -> c.getName().equals("SSOAuth")).map(HttpCookie::getDomain).collect(Collectors.toList()).toString());

		// Runs SSOCookieFetcher in a separate JVM: the right credentials exit 0 with PASSED lines,
		// and a wrong password exits 255 with FAILED and no PASSED.
		Process ok = java(dir, SSOCookieFetcher.class.getName(), base, "admin", "adminpw1").start();
		String out = new String(ok.getInputStream().readAllBytes());
		assertEquals(out, 0, ok.waitFor());
		assertHas(out, "PASSED: Successfully logged in as admin", "PASSED: Able to fetch user information!");
		Process bad = java(dir, SSOCookieFetcher.class.getName(), base, "admin", "wrong").start();
		out = new String(bad.getInputStream().readAllBytes());
		assertEquals(255, bad.waitFor());
		assertHas(out, "FAILED");
		assertFalse(out, out.contains("PASSED"));

		// The tutorial client runs in a separate JVM, with HTTPClient accepting cookies from the
		// loopback host, and must end with result code 200.
		Process tut = java(dir, "-DHTTPClient.cookies.hosts.accept=127.0.0.1", "test.ca.pelvirex.web.Tutorial", "http", "admin", "adminpw1",
				"127.0.0.1", base.substring(base.lastIndexOf(':') + 1)).start();
		assertHas(new String(tut.getInputStream().readAllBytes()), "Finished with result code: 200");

		// only the administrator lists the users and restarts
		assertEquals("301 /admin/security/login.page", new Client().get(SWS + "getUsers()"));
		assertEquals("301 /admin/security/login.page", new Client().get(SWS + "restart()"));
		assertHas(admin.get(SWS + "restart()"), "500 ", "Restart is not supported.");
	}

	@Test
	public void h_restartExitsWhenAllowedAndPagesStillRender() throws Exception {
		// The server is restarted with restartSupported set; existing and new clients follow,
		// since base moves to the new port.
		server.destroy();
		server.waitFor();
		startServer("-DrestartSupported=true");
		Client c = new Client();
		c.login("admin", "adminpw1");
		assertTrue(c.get(SWS + "restart()").startsWith("200 "));
		// After a successful restart call, the process must exit on its own within 30 seconds,
		// with status 69.
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(69, server.exitValue());
		// The marker written during setup is still there, so a plain start serves the home page
		// directly.
		startServer();
		assertHas(new Client().get("/"), "200 ", ">Welcome</h1>");
	}
}
