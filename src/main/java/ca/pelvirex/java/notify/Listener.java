package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

/**
 * Receives events from the MessageBus or from a single notifier.
 */
public interface Listener {
	/**
	 * @return whether the event was handled
	 */
	boolean onEvent(Object notifier, Event event);
}
