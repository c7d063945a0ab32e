package ca.pelvirex.web.message;

import ca.pelvirex.java.throwable.NotYetImplementedException;
import ca.pelvirex.log.config.Priority;

import java.util.List;

/**
 * Default implementation of the Message service.
 *
 */
public class MessageServiceImpl implements MessageService {

    /** A thread watching for new messages. */
    private static MessageWatcher watcher;

    /** Initialize the watcher. One watcher per system. */
    static {
        // Runs once when the class loads, so all instances share one daemon watcher. That watcher
        // also picks up MessageEvents from the bus.
        watcher = new MessageWatcher();
        watcher.start();
    }

    /*
     * (non-Javadoc)
     * @see ca.pelvirex.web.message.MessageService#sendMessage(ca.pelvirex.web.message.Message)
     */
    public void sendMessage(Message message) {
        // Calls encue directly, so storing the message happens on the caller's thread, not the
        // watcher's.
        watcher.encue(message);
    }

    /*
     * (non-Javadoc)
     * @see ca.pelvirex.web.message.MessageService#getAllMessages()
     */
    public List<Message> getAllMessages(){
        throw new NotYetImplementedException();
    }

    /*
     * (non-Javadoc)
     * @see ca.pelvirex.web.message.MessageService#getMessages()
     */
    public List<Message> getMessages(){
        throw new NotYetImplementedException();
    }

    /*
     * (non-Javadoc)
     * @see ca.pelvirex.web.message.MessageService#getMessagesAtOrAbove(ca.pelvirex.log.config.Priority)
     */
    public List<Message> getMessagesAtOrAbove(Priority priority){
        throw new NotYetImplementedException();
    }

    /*
     * (non-Javadoc)
     * @see ca.pelvirex.web.message.MessageService#getMessagesOf(java.lang.Class)
     */
    public List<Message> getMessagesOf(Class<? extends Message> type){
        throw new NotYetImplementedException();
    }
}
