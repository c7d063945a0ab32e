package ca.pelvirex.web.message;

import ca.pelvirex.java.notify.event.Event;

/**
 * The event encapsulating new messages.
 *
 */
public class MessageEvent extends Event {

    public final Message toSend;

    public MessageEvent(Message m) {
        // The event text is built before toSend is assigned, so createMessageText relies only on
        // its argument.
        super(createMessageText(m));
        toSend = m;
    }

    /**
     * Builds the event text: the comma separated recipients followed by the subject.
     */
    private static String createMessageText(Message m) {
        String msg = "";
        for (int i = 0; i < m.getRecipients().size(); i++) {
            Recipient r = m.getRecipients().get(i);
            // Uses each recipient's toString(). Recipients A and B with subject Hi give "A, B:
            // Hi"; no recipients give ": Hi".
            msg += r;
            if (i + 1 < m.getRecipients().size())
                msg += ", ";
        }
        msg += ": " + m.getSubject();
        return msg;
    }

}
