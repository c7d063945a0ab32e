/*
 * Builds messages and queues them instead of sending them inline. Support and bug mail funnel into
 * sendTypedSupportEmail, which renders a SupportInfo through the "support" template and addresses
 * it to the configured support recipient or, failing that, the administrator. Mail to the current
 * user or a named user is built as an HTML EMail, and the named-user path checks a captcha first.
 * The static reportABug helpers borrow a MailService from the service pool, call reportBug and
 * hand the service back.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Services;
import ca.pelvirex.web.path.captcha.CaptchaPathHandler;
import ca.pelvirex.web.path.captcha.InvalidCaptchaException;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.util.Date;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

@Permission.AnonymousAccess
@Publish
public class MailServiceImpl implements MailService {

	/**
	 * Template context for support mail; the user is taken when the object is built, so it is
	 * whoever is current on the calling thread.
	 */
	public class SupportInfo {
		User user = Security.currentUser();
		String type;
		String subject;
		String fromName;
		String fromEmail;
		String body;

		public SupportInfo(String type, String subject, String body,
				String fromName, String fromEmail) {
			this.type = type;
			this.subject = subject;
			this.body = body;
			this.fromName = fromName;
			this.fromEmail = fromEmail;
		}
	}

	/**
	 * The default value is null, which makes sendTypedSupportEmail fall back to the
	 * administrator's address.
	 */
	public static final StringConfigurationEntry CFG_SUPPORT_RECIPIENT = new StringConfigurationEntry(
			"supportEmail", null, "Email to receive support messages.");
	private static final Logger log = Logger
			.getLogger(MailServiceImpl.class);

	@Override
	public void sendTypedSupportEmail(String fromName, String fromEmail,
			String type, String subject, String body) throws Exception {
		SupportInfo info = new SupportInfo(type, subject,
				body, fromName, fromEmail);
		TemplatedEMail mail = new TemplatedEMail(info,
				"support");
		String to = CFG_SUPPORT_RECIPIENT.getStringValue();
		// If both the setting and the administrator's address are null, MessagingException is
		// thrown before anything is queued.
		if (to == null) {
			to = Security.getAdministratorUser().getEmail();
			if (to == null)
				throw new MessagingException(
						"No support email has been configured.  Could not send email.");
		}
		mail.addRecipient(to);
		// The message is marked as sent by the supplied address and name, not by the support
		// recipient.
		mail.setSender(fromEmail, fromName);
		mail.queue();
	}

	@Override
	public void sendSupportEmail(String subject, String details)
			throws Exception {
		User u = Security.getCurrentUser();
		sendSupportEmail(u.getName(), u.getEmail(), subject, details);
	}

	@Override
	public void sendSupportEmail(String fromName, String fromEmail,
			String subject, String details) throws Exception {
		sendTypedSupportEmail(fromName, fromEmail, "support", subject, details);
	}

	@Permission.AnonymousAccess
	@Override
	public void sendEmail(String subject, String body) throws MessagingException {
		// The mail goes only to the current user, with the body sent as HTML.
		User u = Security.currentUser();
		EMail builder = new EMail();
		builder.addRecipient(u.getEmail(), u.getName());
		builder.setSubject(subject);
		builder.setBody(body, MimeType.TEXT_HTML.toString());
		builder.queue();
	}

	@Override
	public void sendEmailToUser(String userName, String subject, String body,
			String captcha) throws InvalidCaptchaException, MessagingException {
		// An unknown name raises the unchecked SecurityException, not MessagingException.
		User dest = Security.getUser(userName);
		if (dest == null) {
			throw new SecurityException("No such user: " + userName);
		}
		sendEmailToUser(dest, subject, body, captcha);
	}

	@Override
	public void sendEmailToUser(User dest, String subject, String body,
			String captcha) throws InvalidCaptchaException, MessagingException {
		// The captcha is checked before any message is built, so a failing check leaves nothing
		// queued.
		CaptchaPathHandler.assertValid(captcha);
		EMail builder = new EMail();
		builder.addRecipient(dest.getEmail(), dest.getName());
		builder.setSubject(subject);
		builder.setBody(body, MimeType.TEXT_HTML.toString());
		builder.queue();
	}

	@Override
	public void reportBug(String msg, Throwable e) throws Exception {
		// Normalises the subject: a null msg becomes "BUG: " plus the exception message, and any
		// other msg gets the prefix once; "disk full" becomes "BUG: disk full", while "BUG: disk
		// full" is kept as is.
		if (msg == null) {
			msg = "BUG: " + (e == null ? "" : e.getMessage());
		}
		if (!msg.startsWith("BUG: ")) {
			msg = "BUG: " + msg;
		}
		String subject = msg;
		String user = Security.currentUser().getName();
		// The stack text comes from StackUtil with the argument 15; a null throwable gives "(none
		// given)" instead.
		String stack = e == null ? "(none given)" : StackUtil.getStackTrace(e, 15);
		String url = RequestHandlerThread.getURLString();
		String body = "An unexpected error occurred.\nurl: " + url + "\n"
				+ "user: " + user + "\n" + "when: " + (new Date()) + "\n"
				+ "error:\n" + stack;

		// Only MessagingException is caught and logged, so a missing support address is logged
		// rather than thrown, while other failures propagate.
		try {
			User u = Security.getCurrentUser();
			sendTypedSupportEmail(u.getName(), u.getEmail(), "bug", subject,
					body);
		} catch (MessagingException e1) {
			log.error("Error reporting bug", e1);
		}
	}

	/**
	 * The service goes back through LocalServices in the finally block, so it is returned even
	 * when reportBug throws.
	 */
	public static void reportABug(String msg, Throwable e) throws Exception {
		MailService svc = Services.takeAService(MailService.class);
		try {
			svc.reportBug(msg, e);
		} finally {
			LocalServices.returnAService(svc);
		}
	}

	/**
	 * The throwable's message becomes the subject text, so e must be non-null here.
	 */
	public static void reportABug(Throwable e) throws Exception {
		reportABug(e.getMessage(), e);
	}

}
