/*
 * The fields can be edited freely and reach configuration only when set() is called. test()
 * connects with the field values rather than the entries, so it can check settings that are not
 * yet saved. It counts the INBOX messages in read-only mode and closes the store once connected.
 * Any MessagingException is turned into a returned message instead of being thrown, so the caller
 * always gets text back.
 */
package ca.pelvirex.work.mail;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.mail.OutboundMailSettings;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * The POP3 mailbox that mail is read from. A new instance holds the current values of the
 * configuration entries; {@link #set()} stores its values in them.
 */
public class InboundMailSettings {

	public static final StringConfigurationEntry CFG_HOST = new StringConfigurationEntry("pop3Host", "localhost",
			"Host of the POP3 server that mail is read from.");
	public static final IntegerConfigurationEntry CFG_PORT = new IntegerConfigurationEntry("pop3Port", 110,
			"Port of the POP3 server that mail is read from.");
	public static final StringConfigurationEntry CFG_USER = new StringConfigurationEntry("user", null,
			"User of the mailbox.");
	public static final StringConfigurationEntry CFG_PASSWORD = new StringConfigurationEntry("password", null,
			"Password of the mailbox.");

	/**
	 * JavaMail reads these timeouts in milliseconds, as strings because Properties holds strings,
	 * so connecting and reading each give up after 20 seconds.
	 */
	private static final String TIMEOUT = "20000";

	public String host = CFG_HOST.getStringValue();
	public int port = CFG_PORT.getIntValue();
	public String user = CFG_USER.getStringValue();
	public String password = CFG_PASSWORD.getStringValue();

	public InboundMailSettings() {
	}

	public void set() {
		CFG_HOST.setValueAsString(host);
		CFG_PORT.setValueAsString(String.valueOf(port));
		CFG_USER.setValueAsString(user);
		CFG_PASSWORD.setValueAsString(password);
	}

	/** Logs in to the mailbox and says what happened. */
	public String test() {
		Properties p = new Properties();
		p.setProperty("mail.pop3.connectiontimeout", TIMEOUT);
		p.setProperty("mail.pop3.timeout", TIMEOUT);
		try {
			// getInstance builds a new session rather than the shared default, so these timeouts
			// apply only to this test.
			Store store = Session.getInstance(p).getStore("pop3");
			store.connect(host, port, user, password);
			try {
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				int count = inbox.getMessageCount();
				// The false means no expunge, so nothing is deleted from the mailbox when the
				// folder closes.
				inbox.close(false);
				return "Connected to the POP3 server " + host + ":" + port + " as " + user + ": " + count
						+ " message(s).";
			} finally {
				store.close();
			}
		} catch (MessagingException e) {
			return "Could not connect to the POP3 server " + host + ":" + port + ": "
					+ OutboundMailSettings.reason(e);
		}
	}
}
