/*
 * Wraps a User as a message recipient; MessageImpl's User constructor creates one, which
 * MessageReceivedMessage uses to address the original sender.
 */
package ca.pelvirex.web.message;

import ca.pelvirex.security.user.User;

public class UserRecipient implements Recipient {
    public User recipient;

    /**
     * No-argument constructor.
     */
    @SuppressWarnings( "unused" )
    private UserRecipient() {}

    public UserRecipient(User recipient) {
        this.recipient = recipient;
    }
}
