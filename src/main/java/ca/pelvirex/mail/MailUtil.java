/*
 * Builds a plain-text EMail from recipient, subject, body and sender and queues it, so a caller
 * sends mail with one call.
 */
package ca.pelvirex.mail;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.mime.MimeType;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Plain mail in one call.
 */
public class MailUtil {

	private static final Logger log = Logger.getLogger(MailUtil.class);

	public static final StringConfigurationEntry CFG_DEFAULT_SENDER = new StringConfigurationEntry(
			"defaultSender", "noreply@localhost", "Address that mail comes from when no sender is given.");

	/** Queues a plain-text mail; a mail that cannot be queued is logged. */
	public static void sendMailBG(String to, String subject, String body, String from) {
		EMail mail = new EMail();
		mail.addRecipient(to);
		mail.setSender(from, null);
		mail.setSubject(subject);
		mail.setBody(body, MimeType.TEXT_PLAIN.toString());
		try {
			mail.queue();
		} catch (MessagingException e) {
			// A queueing failure is logged with subject and recipient and not rethrown, so the
			// caller never learns of it.
			log.error("Could not send mail \"" + subject + "\" to " + to, e);
		}
	}
}
