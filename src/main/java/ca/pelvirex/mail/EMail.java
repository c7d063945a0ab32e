package ca.pelvirex.mail;

import ca.pelvirex.java.mime.MimeType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * An e-mail: recipients, sender, subject and body. {@link #queue()} checks it and hands it to a
 * background thread, which sends the queued mails one by one through the SMTP server of the
 * outbound mail settings; a mail that cannot be sent is logged.
 */
public class EMail implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(EMail.class);

	/** One sending thread, ended when idle, so a program's last mails still go before it exits. */
	private static final ExecutorService sender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	private final List<String[]> recipients = new ArrayList<String[]>();
	private String senderEmail;
	private String senderName;
	protected String subject;
	private String body = "";
	private String mime = MimeType.TEXT_PLAIN.toString();

	public EMail() {
	}

	public void addRecipient(String email) {
		addRecipient(email, null);
	}

	public void addRecipient(String email, String name) {
		recipients.add(new String[] {email, name});
	}

	/** The sender; with no e-mail the mail comes from {@link MailUtil#CFG_DEFAULT_SENDER}. */
	public void setSender(String email, String name) {
		senderEmail = email;
		senderName = name;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body, String mime) {
		this.body = body;
		this.mime = mime;
	}

	/**
	 * Queues the mail for sending.
	 * 
	 * @throws MessagingException when it has no recipient or an address is not valid
	 */
	public void queue() throws MessagingException {
		final MimeMessage msg = toMessage();
		sender.execute(new Runnable() {
			public void run() {
				try {
					send(msg);
				} catch (Exception e) {
					log.error("Could not send mail \"" + subject + "\" to " + recipientList(), e);
				}
			}
		});
	}

	/** Sends the message now through the SMTP server of the outbound mail settings. */
	static void send(MimeMessage msg) throws MessagingException {
		Transport t = new OutboundMailSettings().session().getTransport("smtp");
		t.connect();
		try {
			t.sendMessage(msg, msg.getAllRecipients());
		} finally {
			t.close();
		}
	}

	private MimeMessage toMessage() throws MessagingException {
		if (recipients.isEmpty()) {
			throw new MessagingException("The mail \"" + subject + "\" has no recipient.");
		}
		MimeMessage msg = new MimeMessage(new OutboundMailSettings().session());
		for (String[] r : recipients) {
			if (r[0] == null || r[0].trim().length() == 0) {
				throw new MessagingException("No e-mail address for recipient: " + r[1]);
			}
			msg.addRecipient(Message.RecipientType.TO, address(r[0], r[1]));
		}
		String from = senderEmail == null || senderEmail.trim().length() == 0 ? MailUtil.CFG_DEFAULT_SENDER
				.getStringValue() : senderEmail;
		msg.setFrom(address(from, senderName));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		msg.setContent(body == null ? "" : body, mime.contains("charset") ? mime : mime + "; charset=UTF-8");
		msg.saveChanges();
		return msg;
	}

	private static InternetAddress address(String email, String name) throws MessagingException {
		InternetAddress a = new InternetAddress(email.trim(), true);
		if (name != null) {
			try {
				a.setPersonal(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new MessagingException("Cannot encode name: " + name, e);
			}
		}
		return a;
	}

	private String recipientList() {
		String s = "";
		for (String[] r : recipients) {
			s += (s.length() == 0 ? "" : ", ") + r[0];
		}
		return s;
	}
}
