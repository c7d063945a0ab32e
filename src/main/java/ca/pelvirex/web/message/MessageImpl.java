package ca.pelvirex.web.message;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A default implementation of the message interface.
 *
 */
public class MessageImpl implements Message, MessageControl {
    private static final long serialVersionUID = 1L;
    private User sender;
    private final Date created;
    private final List<Recipient> recipients;
    private final String subject;
    private String body;
    /**
     * Fixed for every instance, so getBodyMimeType always returns TEXT_PLAIN.
     */
    private final MimeType bodyMime = MimeType.TEXT_PLAIN;
    private java.net.URL confirmURL;
    private java.net.URL denyURL;
    /**
     * Stays null unless assigned. A null priority is never Important, so MessageWatcher.encue does
     * not queue it for e-mail.
     */
    private Priority priority;
    private Date lastSent;
    private boolean seen;
    private boolean read;
    private boolean received;
    private boolean sendAsEmail;
    private boolean sent;

    /**
     * Create a message for a single recipient.
     * @param recipient The message's recipient.
     * @param subject The message's subject.
     */
    public MessageImpl(Recipient recipient, String subject) {
        // The sender is the current user, set by the list constructor.
        this(oneToList(recipient), subject);
    }

    /**
     * Create a message for a list of recipients, sent by the current user.
     * @param recipients The message's recipients.
     * @param subject The message's subject.
     */
    public MessageImpl(List<Recipient> recipients, String subject) {
        // The sender is the user current at construction. Call setFromSystem afterwards to mark a
        // system message.
        sender = Security.currentUser();
        this.created = new Date();
        // The caller's list is kept, not copied, so later changes to it show through
        // getRecipients.
        this.recipients = recipients;
        this.subject = subject;
    }

    /** Create a message for a single user recipient. */
    public MessageImpl(User user, String subject) {
        this(oneToList(new UserRecipient(user)), subject);
    }

    /** Create a message for a single group recipient. */
    public MessageImpl(Group group, String subject) {
        this(oneToList(new GroupRecipient(group)), subject);
    }

    /** Converts a recipient into a list */
    private static List<Recipient> oneToList(Recipient recipient) {
        List<Recipient> l = new ArrayList<Recipient>();
        l.add(recipient);
        return l;
    }

    /** Sets that the sender was the system. */
    public void setFromSystem() {
        // A null sender means the system sent it, as Message.getSender describes.
        sender = null;
    }

    public Date created() {
        return created;
    }

    public String getBody() {
        return body;
    }

    public MimeType getBodyMimeType() {
        return bodyMime;
    }

    public java.net.URL getConfirmURL() {
        return confirmURL;
    }

    public java.net.URL getDenyURL() {
        return denyURL;
    }

    public Priority getPriority() {
        return priority;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public User getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public Date lastSent() {
        return lastSent;
    }

    public boolean received() {
        return received;
    }

    public boolean sendAsEmail() {
        return sendAsEmail;
    }

    public boolean sent() {
        return sent;
    }

    public void onSend(Message msg) {
        // Each call marks the message sent and moves lastSent to now. The msg argument is not
        // consulted, and neither is it in setReceived.
        sent = true;
        lastSent = new Date();
    }

    public void setReceived(Message msg) {
        received = true;
    }
}
