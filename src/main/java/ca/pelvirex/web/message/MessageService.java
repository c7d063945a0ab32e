package ca.pelvirex.web.message;

import ca.pelvirex.log.config.Priority;
import ca.pelvirex.service.Service;

import java.util.List;

/**
 * getMessagesAtOrAbove takes the log configuration Priority, not Message.Priority.
 */
public interface MessageService extends Service {

    /** Enqueues a message to send. */
    void sendMessage(Message message);

    /** All transmitted messages. */
    List<Message> getAllMessages();

    /** All messages in the db. */
    List<Message> getMessages();

    /** All messages of this priority or more important. */
    List<Message> getMessagesAtOrAbove(Priority priority);

    /** All messages of this type */
    List<Message> getMessagesOf(Class<? extends Message> type);

}
