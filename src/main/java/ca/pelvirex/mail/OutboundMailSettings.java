package ca.pelvirex.mail;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * The SMTP server that mail is sent through. A new instance holds the current values of the
 * configuration entries; {@link #set()} stores its values in them.
 */
public class OutboundMailSettings {

	public static final StringConfigurationEntry CFG_SMTP_HOST = new StringConfigurationEntry("smtpHost",
			"localhost", "Host of the SMTP server that mail is sent through.");
	public static final IntegerConfigurationEntry CFG_SMTP_PORT = new IntegerConfigurationEntry("smtpPort", 25,
			"Port of the SMTP server that mail is sent through.");

	private static final int TIMEOUT = 20000;

	public String smtpHost = CFG_SMTP_HOST.getStringValue();
	public int smtpPort = CFG_SMTP_PORT.getIntValue();

	public OutboundMailSettings() {
	}

	public void set() {
		CFG_SMTP_HOST.setValueAsString(smtpHost);
		CFG_SMTP_PORT.setValueAsString(String.valueOf(smtpPort));
	}

	/** Connects to the server and says what happened. */
	public String test() {
		try {
			Transport t = session().getTransport("smtp");
			t.connect();
			t.close();
			return "Connected to the SMTP server " + smtpHost + ":" + smtpPort + ".";
		} catch (MessagingException e) {
			return "Could not connect to the SMTP server " + smtpHost + ":" + smtpPort + ": " + reason(e);
		}
	}

	Session session() {
		Properties p = new Properties();
		p.setProperty("mail.smtp.host", smtpHost);
		p.setProperty("mail.smtp.port", String.valueOf(smtpPort));
		p.setProperty("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT));
		p.setProperty("mail.smtp.timeout", String.valueOf(TIMEOUT));
		return Session.getInstance(p);
	}

	/** The message of the innermost cause, e.g. "Connection refused". */
	public static String reason(Exception e) {
		Throwable t = e;
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}
}
