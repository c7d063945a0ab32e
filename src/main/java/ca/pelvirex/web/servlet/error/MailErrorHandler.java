/*
 * Mails a plain-text report of a Throwable, giving the request URL, the current user and the stack
 * trace, to a configured support address in the background.
 */
package ca.pelvirex.web.servlet.error;

import ca.pelvirex.error.ErrorHandler;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.mail.MailUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.xml.XMLUtil;

/**
 * Error handler that emails a report to the system administrator when a thread
 * does not handle an exception.
 * 
 */
public class MailErrorHandler implements ErrorHandler {

	public static final StringConfigurationEntry CFG_SUPPORT_EMAIL = new StringConfigurationEntry(
			"supportEmail", "root@localhost",
			"Email address for where reports on unhandled errors are sent to.");

	public static final StringConfigurationEntry CFG_SUPPORT_FROM = new StringConfigurationEntry(
			"supportFrom", MailUtil.CFG_DEFAULT_SENDER.reference(),
			"Email address for where reports on unhandled errors are sent to.");

	/**
	 * Both fields are read from configuration each time an instance is built, and the two-argument
	 * constructor then overwrites them.
	 */
	private String adminEmail = CFG_SUPPORT_EMAIL.getStringValue();
	private String fromEmail = CFG_SUPPORT_FROM.getStringValue();

	public MailErrorHandler() {
	}

	public MailErrorHandler(final String adminEmail, final String fromEmail) {
		super();
		this.adminEmail = adminEmail;
		this.fromEmail = fromEmail;
	}

	/**
	 * The body uses the XML-unescaped message and stack trace, but the subject uses the raw
	 * message, so the two differ when the message holds escaped entities; the user's email is
	 * added in angle brackets only when it is not null.
	 */
	@Override
	public void handle(final Throwable t) {
		String tMsg = t.getMessage();
		tMsg = XMLUtil.unescape(tMsg);
		final String msg = "Error: " + tMsg + "\n" + "Type: "
				+ t.getClass().getName() + "\n" + "URL: "
				+ RequestHandlerThread.getURLString() + "\n" + "User: "
				+ Security.getCurrentUser().getName()
				+ (Security.getCurrentUser().getEmail() != null ? " <"
						+ Security.getCurrentUser().getEmail() + ">\n" : "\n")
				+ "Stack:\n" + XMLUtil.unescape(StackUtil.getStackTrace(t));

		MailUtil.sendMailBG(adminEmail, "ERROR: " + t.getMessage(), msg,
				fromEmail);
	}

}
