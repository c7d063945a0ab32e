package ca.pelvirex.web.message;

/**
 * Package-private, so only classes in this package can mark a message sent or received.
 */
interface MessageControl {

    /** This message has been sent. */
    void onSend(Message msg);

    /** This message has been received. */
    void setReceived(Message msg);
}
