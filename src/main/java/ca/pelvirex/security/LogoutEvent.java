package ca.pelvirex.security;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.security.user.User;

/**
 * Sent on the MessageBus when a user logs out.
 */
public class LogoutEvent extends Event {
	private static final long serialVersionUID = 1L;

	public User user;

	protected LogoutEvent() {
	}

	public LogoutEvent(User user) {
		super("logout: " + user.getName());
		this.user = user;
	}
}
