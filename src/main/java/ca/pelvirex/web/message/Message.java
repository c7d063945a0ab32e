package ca.pelvirex.web.message;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.security.user.User;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Defines how user to user messaging should be handled. Each message has the following attributes:
 * <ul>
 * <li> A list of recipients </li>
 * <li> A sender </li>
 * <li> A subject </li>
 * <li> The body of the message </li>
 * <li> A priority </li>
 * <li> The date the message has been sent. </li>
 * <li> The option to e-mail the message afterwards. </li>
 * </ul>
 *
 */
public interface Message {

    /**
     * Constants run from most to least important. A MessageImpl's priority stays null until
     * assigned, and null matches none of them.
     */
    public static enum Priority{
        /**
         * Only Important messages join the e-mail list in MessageWatcher.encue. Normal and Low
         * messages are only stored.
         */
        Important,
        Normal,
        Low
    }

    /** The message's recipients. */
    public List<Recipient> getRecipients();

    /** If sender is null it's a system recipient. */
    public User getSender();

    /** The message's subject. */
    public String getSubject();

    /** If not void, the message is a confirmation message and this is the URL the user should go to to confirm. */
    public java.net.URL getConfirmURL();

    /** If not void, the message is a confirmation message and this is the URL the user should go to to deny. */
    public java.net.URL getDenyURL();

    /** The body of the message. */
    public String getBody();

    /** The minetype of the message's body */
    public MimeType getBodyMimeType();

    /** The message's priority. */
    public Priority getPriority();

    /** Whether or not we need to e-mail the message. */
    public boolean sendAsEmail();

    /** If we have received this message. */
    public boolean received();

    /** Whether or not the message has been delivered. */
    public boolean sent();

    /** The last time this alert was sent. */
    public Date lastSent();

    /** When this message was created. */
    public Date created();
}
