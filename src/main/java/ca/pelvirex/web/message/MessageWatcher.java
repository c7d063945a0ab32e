package ca.pelvirex.web.message;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.repository.Repo;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Watches for new messages that need to be sent as e-mail. This thread periodically wakes up
 * to process the queued messages.
 *
 */
public class MessageWatcher extends Thread implements Listener {

    /** Our logger. */
    private static Logger log = Logger.getLogger(MessageWatcher.class);

    /** The number of seconds to wait between re-checking awaiting message delivery. */
    private static final long interval = 5L;
    // Vector as barrier.
    /** The list of messages that need to be e-mailed. Shouldn't be large. */
    private static List<Message> toEmail = new Vector<Message>();
    /** Running while true. */
    private boolean running;

    /** Creates the daemon watcher and subscribes it to message events. */
    public MessageWatcher() {
        super("MessageWatcher");
        // As a daemon thread the loop never keeps the JVM alive.
        this.setDaemon(true);
        // Every MessageWatcher constructed subscribes itself, so each one receives every
        // MessageEvent.
        MessageBus.subscribe(MessageEvent.class, this);
    }

    /**
     * Startup the watcher.
     */
    public void run() {
        running = true;
        while (running) {
            // Check records for stuff to mail.
            sendEmails();
            try {
                // interval is in seconds, so 5 gives a 5000 ms pause between passes.
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short. The loop carries on and the next pass
                // runs at once.
                if (log.isDebugEnabled())
                    // It woke us up.
                    log.debug("Yawn.");
            }
        }
        log.info("MessageWatcher shutting down.");
    }

    private void sendEmails() {
    }

    /**
     * Recieve a message to queue up.
     * @param notifier The notifying agent.
     * @param event The event that happened.
     * @return Whether we've handled this message.
     */
    public boolean onEvent(Object notifier, Event event) {
        if (event instanceof MessageEvent) {
            encue(((MessageEvent) event).toSend);
        } else if (event instanceof ReceivedMessageEvent) {
            Message received = ((ReceivedMessageEvent) event).received;
            // Receipts are not acknowledged in turn. Otherwise each receipt would produce another
            // one without end.
            if (!(received instanceof MessageReceivedMessage)) {
                encue(new MessageReceivedMessage(received));
            }
        }
        // Every event is reported as handled, including types this method ignores.
        return true;
    }

    /**
     * Stores the message and, if it is important, adds it to the list of messages to e-mail.
     * @param message The message to queue.
     */
    public void encue(Message message) {
        // Every message is stored, whatever its priority. Only Important ones also join toEmail, a
        // Vector, so adds from event threads are synchronized.
        Repo.update(message);
        if (message.getPriority() == Message.Priority.Important)
            toEmail.add(message);
    }
}
