/*
 * Wraps a Group as a message recipient; MessageImpl's Group constructor creates one for
 * single-group messages.
 */
package ca.pelvirex.web.message;

import ca.pelvirex.security.user.Group;

public class GroupRecipient implements Recipient {
    public Group recipient;
    /**
     * No-argument constructor.
     */
    protected GroupRecipient(){}
    public GroupRecipient(Group group){
        this.recipient = group;
    }
}
