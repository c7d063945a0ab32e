package ca.pelvirex.web.message;

/**
 * Recipients of a message. Currently supports: <br/>
 * <ul>
 * <li>Users</li>
 * <li>Groups</li>
 * </ul>
 *
 */
public interface Recipient {
    // All the information is delegated through the subclasses.
}
