/*
 * Checks EMail and TemplatedEMail inside the test JVM, without WebService. A log4j appender on
 * EMail's logger collects failed sends. System properties point OutboundMailSettings first at an
 * unused port and then at a GreenMail server. The template checks run after Jobs.repositoryIn is
 * given the temporary folder.
 */
package ca.pelvirex.web.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ca.pelvirex.Jobs;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.mail.OutboundMailSettings;

/** The rules the mail jobs rest on: refused mails, failed sends, missing and failing templates. */
public class MailRulesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The property is cleared in finally, because system properties outlive the test and would
	 * steer later tests in the same JVM.
	 */
	private static final String PORT = "ca.pelvirex.mail.OutboundMailSettings.smtpPort";

	private static EMail mail(String to, String subject) {
		EMail m = new EMail();
		m.addRecipient(to);
		m.setSubject(subject);
		m.setBody("text", "text/plain");
		return m;
	}

	@Test
	public void aFailedSendIsLoggedAndTheMailsAfterItStillGoThroughTheConfiguredServer() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<String>();
		// queue() sends on another thread, so errors arrive in a thread-safe list. Each logged
		// event is expected to carry a throwable, whose text is added to the message.
		Logger.getLogger(EMail.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				errors.add(e.getRenderedMessage() + ": " + e.getThrowableInformation().getThrowable());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		GreenMail smtp = new GreenMail(new ServerSetup(Jobs.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			System.setProperty("ca.pelvirex.mail.OutboundMailSettings.smtpHost", "127.0.0.1");
			// An unused port, so the first send is refused.
			System.setProperty(PORT, "" + Jobs.freePort());
			mail("lost@example.org", "Lost").queue();
			// Polls at most 200 times with 100 ms pauses, about 20 seconds, and stops as soon as
			// an error is logged.
			for (int i = 0; i < 200 && errors.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals(1, errors.size());
			assertTrue(errors.get(0), errors.get(0).startsWith("Could not send mail \"Lost\" to lost@example.org: ")
					&& errors.get(0).contains("Connection refused"));

			System.setProperty(PORT, "" + smtp.getSmtp().getPort());
			// A new OutboundMailSettings reads the changed property, so the next mail goes to
			// GreenMail.
			assertEquals(smtp.getSmtp().getPort(), new OutboundMailSettings().smtpPort);
			mail("found@example.org", "Found").queue();
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			assertEquals("Found", smtp.getReceivedMessages()[0].getSubject());
			// Exactly one mail arrives, which shows the failed "Lost" mail was not sent again to
			// the new server.
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			System.clearProperty(PORT);
			smtp.stop();
		}
	}

	@Test
	public void aMailWithoutRecipientOrAddressIsRefused() {
		// Each mail is paired by index with its expected message. The bare EMail has no subject,
		// hence "null" in the first message.
		EMail[] mails = {new EMail(), mail(null, "x"), mail("not an address", "x")};
		String[] errors = {"The mail \"null\" has no recipient.", "No e-mail address for recipient: null",
				"Local address contains control or whitespace"};
		for (int i = 0; i < mails.length; i++) {
			try {
				mails[i].queue();
				fail();
			} catch (MessagingException e) {
				// These refusals come straight from queue() as a MessagingException, not later
				// through the log.
				assertEquals(errors[i], e.getMessage());
			}
		}
	}

	@Test
	public void aMissingOrFailingTemplateStopsTheMail() {
		Jobs.repositoryIn(tmp.getRoot());
		try {
			new TemplatedEMail(new Object(), "nosuch");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Error transforming from: var/templates/email/nosuch.xsl", e.getMessage());
		}
		try {
			new TemplatedEMail(new Object(), "broken");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Error rendering subject with var/templates/email/broken.xsl", e.getMessage());
		}
	}
}
