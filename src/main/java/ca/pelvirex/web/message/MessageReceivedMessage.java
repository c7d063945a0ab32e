package ca.pelvirex.web.message;

/**
 * We sent it, someone received it.
 *
 */
public class MessageReceivedMessage extends MessageImpl implements Message {

    /** Default serial version UID. */
    private static final long serialVersionUID = 1L;
    private final Message received;

    public MessageReceivedMessage(Message received) {
        // The receipt goes to the original sender through the User constructor, so a null sender
        // gives a UserRecipient wrapping null. "Hi" becomes "Recipient received: Hi".
        super(received.getSender(), "Recipient received: "+received.getSubject());
        this.received = received;
    }

    public Message getReceived(){
        return received;
    }
}
