/*
 * Carries a received message; MessageWatcher queues a MessageReceivedMessage for it, unless it
 * already is one.
 */
package ca.pelvirex.web.message;

import ca.pelvirex.java.notify.event.Event;

/**
 * A standard receipt message.
 *
 */
public class ReceivedMessageEvent extends Event {

    public Message received;

    public ReceivedMessageEvent(Message msg) {
        super("received: "+msg);
        this.received = msg;
    }

}
