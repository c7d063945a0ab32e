package ca.pelvirex.service;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.repository.util.ObjectState;
import ca.pelvirex.repository.util.PersistentObject;

import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Stands on a server for a listener of a client: events it gets are sent to the client's URL with
 * the key under which the client keeps the listener.
 */
public class ListenerStub implements Listener, PersistentObject {
	private static final Logger log = Logger.getLogger(ListenerStub.class);

	private long key;
	public URL remoteAccessURL;

	public ListenerStub() {
	}

	public ListenerStub(long key, URL remoteAccessURL) {
		this.key = key;
		this.remoteAccessURL = remoteAccessURL;
	}

	public boolean onEvent(Object notifier, Event event) {
		try {
			ServiceConnectionManager.createConnectionFor(remoteAccessURL).sendEvent(this, notifier, event);
		} catch (Exception e) {
			log.warn("Error sending event to: " + remoteAccessURL, e);
		}
		return true;
	}

	public Object getKey() {
		return key;
	}

	/** Stops listening. */
	public boolean remove() {
		MessageBus.unsubscribe(this);
		return true;
	}

	public void fetchField(String field) {
	}

	/** Not stored: the key is its own. */
	@Override
	public void jsqlState(ObjectState state) {
	}
}
