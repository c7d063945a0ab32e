/*
 * Carries an optional message and the time in milliseconds at which the instance was created.
 */
package ca.pelvirex.java.notify.event;

import java.io.Serializable;

/**
 * Base of everything sent over the MessageBus.
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String message;
	protected long time = System.currentTimeMillis();

	public Event() {
	}

	public Event(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		// Without a message, the class name is shown instead.
		return message != null ? message : getClass().getName();
	}
}
