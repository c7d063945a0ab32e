/*
 * Starts a GreenMail SMTP server on a free port and prepares a temporary working directory. Child
 * JVMs then set the admin password and store user bob by running this class's main, and afterwards
 * WebService starts. Tests call services over HTTP through a Browser logged in as admin, and read
 * mails with received(), which empties the mailboxes each time. startServer replaces server and
 * browser and logs in again. The tests depend on running in order: "a" saves the GreenMail address
 * as the outbound server, "b" sends through it, and "c" restarts and checks that it held.
 */
package ca.pelvirex.web.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.run;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.write;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import ca.pelvirex.Jobs.Browser;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.web.WebService;

/**
 * The mail jobs: WebService, in a temporary working directory, is pointed at GreenMail through
 * MailSettingsService, sends MailService's mails there, and after a restart with the mail error
 * handler configured mails the report of a failing page. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailJobsTest {
	/**
	 * One folder for the whole class, so saved settings survive the restart in test "c".
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static GreenMail smtp;
	private static Process server;
	private static Browser browser;

	/** Run in the working directory before the server: stores user args[0] with e-mail args[1]. */
	public static void main(String[] args) {
		((UserImpl) Security.createUser(args[0], "bobpass1", args[1])).store();
		System.exit(0);
	}

	@BeforeClass
	public static void start() throws Exception {
		// SMTP only, bound to the loopback address on a free port.
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		dir = tmp.getRoot();
		for (String p : new String[] {"var/site", "var/templates", "lib/xsl"}) {
			copy(p, dir);
		}
		write(dir, "is.initialized", "");
		// The page that must fail in test "c", so that the mail error handler reports it.
		write(dir, "html/broken.page", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><obj class=\"doc.walkthru.AlbumImpl\" key=\"abc\" op=\"x\"/></xsl:template></xsl:stylesheet>");
		// The admin password is fed twice on standard input before the server first starts.
		run(dir, "adminpw1\nadminpw1\n", WebService.class.getName(), "--admin-pass");
		run(dir, "", MailJobsTest.class.getName(), "bob", "bob@example.org");
		startServer();
	}

	private static void startServer(String... jvmOptions) throws Exception {
		int port = freePort();
		// Room for the JVM options plus six entries. For example, with the two options from test
		// "c", args has 8 entries: the options at 0 and 1, the class name at 2, and "-b", the
		// host, "-p", the port and "--quick" at 3 to 7.
		String[] args = new String[jvmOptions.length + 6];
		System.arraycopy(jvmOptions, 0, args, 0, jvmOptions.length);
		System.arraycopy(new String[] {WebService.class.getName(), "-b", "127.0.0.1", "-p", "" + port, "--quick"}, 0, args,
				jvmOptions.length, 6);
		server = serve(dir, "", args);
		browser = new Browser("http://127.0.0.1:" + port);
		// Every start logs in again, because the new browser has a new session; the tests rely on
		// calls running as admin.
		svc("ca.pelvirex.security.service.SecurityService", "login(String,String)", "username", "admin", "password", "adminpw1");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.destroy();
		server.waitFor();
		smtp.stop();
	}

	/** Calls the service over HTTP with the named arguments: the status and the answer. */
	private static String svc(String iface, String signature, String... args) throws Exception {
		// The signature goes in as exec; args holds name/value pairs, and only the values are
		// URL-encoded. An odd count fails with an index error.
		String q = "/svc/" + iface + "?exec=" + signature;
		for (int i = 0; i < args.length; i += 2) {
			q += "&" + args[i] + "=" + URLEncoder.encode(args[i + 1], "UTF-8");
		}
		return read(browser.get(q, "curl"));
	}

	private static String read(HttpURLConnection c) throws Exception {
		// HttpURLConnection throws from getInputStream for status 400 and above, so the error
		// stream is read instead; the result looks like "500 <body>".
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static final String SETTINGS = "ca.pelvirex.web.mail.MailSettingsService";
	private static final String MAIL = "ca.pelvirex.web.mail.MailService";

	/** The mails received since the last call, once count of them are there. */
	private static MimeMessage[] received(int count) throws Exception {
		// Waits up to 20 seconds for count mails, then purges all mailboxes so the next call sees
		// only new mail. The equality check catches any extra mail.
		assertTrue(smtp.waitForIncomingEmail(20000, count));
		MimeMessage[] m = smtp.getReceivedMessages();
		smtp.purgeEmailFromAllMailboxes();
		assertEquals(count, m.length);
		return m;
	}

	private static String to(MimeMessage m) throws Exception {
		return m.getRecipients(Message.RecipientType.TO)[0].toString();
	}

	@Test
	public void a_settingsAreShownTriedAndSaved() throws Exception {
		String got = svc(SETTINGS, "getOutboundSettings()");
		// Before anything is saved, the defaults are localhost port 25 for SMTP and port 110 for
		// inbound mail.
		assertTrue(got, got.startsWith("200 ") && got.contains("<smtpHost>localhost</smtpHost>") && got.contains("<smtpPort>25</smtpPort>"));
		got = svc(SETTINGS, "getInboundSettings()");
		assertTrue(got, got.contains("<host>localhost</host>") && got.contains("<port>110</port>"));
		// A port that was just free has no listener, so the connection test must be refused, and
		// the message must name host and port.
		int closed = freePort();
		// Fields of the OutboundMailSettings argument go as "mail_" plus the field name.
		got = svc(SETTINGS, "testOutboundSettings(OutboundMailSettings)", "mail_smtpHost", "127.0.0.1", "mail_smtpPort", "" + closed);
		assertTrue(got, got.contains("Could not connect to the SMTP server 127.0.0.1:" + closed + ": Connection refused"));
		String port = "" + smtp.getSmtp().getPort();
		got = svc(SETTINGS, "testOutboundSettings(OutboundMailSettings)", "mail_smtpHost", "127.0.0.1", "mail_smtpPort", port);
		assertTrue(got, got.contains("Connected to the SMTP server 127.0.0.1:" + port + "."));
		// Saving makes the GreenMail server the outbound server for all later tests, and
		// getOutboundSettings must show it.
		svc(SETTINGS, "saveOutboundSettings(OutboundMailSettings)", "mail_smtpHost", "127.0.0.1", "mail_smtpPort", port);
		got = svc(SETTINGS, "getOutboundSettings()");
		assertTrue(got, got.contains("<smtpHost>127.0.0.1</smtpHost>") && got.contains("<smtpPort>" + port + "</smtpPort>"));
	}

	@Test
	public void b_supportUserAndBugMailsArrive() throws Exception {
		String[] support = {"fromName", "Ann", "fromEmail", "ann@example.org", "type", "question", "subject", "Printer on fire",
				"body", "It smokes <b>a lot</b>"};
		String got = svc(MAIL, "sendTypedSupportEmail(String,String,String,String,String)", support);
		// Until supportEmail is configured the call fails with status 500; admin has no e-mail
		// address, so sendEmail fails too.
		assertTrue(got, got.startsWith("500 ") && got.contains("No support email has been configured."));
		got = svc(MAIL, "sendEmail(String,String)", "subject", "To me", "body", "hi");
		assertTrue(got, got.startsWith("500 ") && got.contains("No e-mail address for recipient: admin"));

		// Sets the supportEmail entry of MailServiceImpl at run time, without a restart.
		svc("ca.pelvirex.java.config.ConfigurationService", "setEntry(Class,String,String)", "declaringClass",
				MailServiceImpl.class.getName(), "name", "supportEmail", "value", "support@example.org");
		// trim removes the whitespace around the empty result element.
		assertEquals("200 <result/>", svc(MAIL, "sendTypedSupportEmail(String,String,String,String,String)", support).trim());
		MimeMessage m = received(1)[0];
		// The subject is "[type] subject". The HTML body escapes the sender's name and the body
		// text, so "<b>" arrives as text.
		assertEquals("[question] Printer on fire", m.getSubject());
		assertEquals("support@example.org", to(m));
		assertEquals("Ann <ann@example.org>", m.getFrom()[0].toString());
		String body = GreenMailUtil.getBody(m);
		assertTrue(body, m.getContentType().startsWith("text/html") && body.contains("From: Ann &lt;ann@example.org&gt;")
				&& body.contains("It smokes &lt;b&gt;a lot&lt;/b&gt;"));

		svc(MAIL, "sendEmailToUser(String,String,String,String)", "userName", "bob", "subject", "Hello Bob", "body", "<p>Shipped</p>",
				"captcha", "");
		m = received(1)[0];
		// bob's address comes from the user stored before the server started.
		assertEquals("bob <bob@example.org> Hello Bob <p>Shipped</p>", to(m) + " " + m.getSubject() + " " + GreenMailUtil.getBody(m));

		got = svc(MAIL, "reportBug(String,Throwable)", "msg", "Checkout does nothing");
		assertTrue(got, got.startsWith("200 "));
		m = received(1)[0];
		// The subject gets the "[bug] BUG: " prefix, and the body names the logged-in user.
		assertEquals("[bug] BUG: Checkout does nothing", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("user: admin"));
	}

	@Test
	public void c_afterARestartTheSettingsHoldAndAFailingPageIsMailed() throws Exception {
		server.destroy();
		server.waitFor();
		// The two -D options select MailErrorHandler for failed requests and give it the address
		// its reports go to.
		startServer("-Dca.pelvirex.web.servlet.HandlerServlet.errorHandler=ca.pelvirex.web.servlet.error.MailErrorHandler",
				"-Dca.pelvirex.web.servlet.error.MailErrorHandler.supportEmail=ops@example.org");
		String got = svc(SETTINGS, "getOutboundSettings()");
		// The port saved in test "a" must survive the restart.
		assertTrue(got, got.contains("<smtpPort>" + smtp.getSmtp().getPort() + "</smtpPort>"));

		got = read(browser.get("/broken.page", "curl"));
		assertTrue(got, got.contains("<title>Error 500</title>"));
		MimeMessage m = received(1)[0];
		assertEquals("ops@example.org", to(m));
		assertTrue(m.getSubject(), m.getSubject().startsWith("ERROR: "));
		String body = GreenMailUtil.getBody(m);
		// The report puts the URL and the user on lines ended by "\r\n".
		assertTrue(body, body.contains("URL: http://127.0.0.1:") && body.contains("/broken.page\r\nUser: admin"));
	}
}
