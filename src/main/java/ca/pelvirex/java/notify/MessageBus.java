package ca.pelvirex.java.notify;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ca.pelvirex.java.notify.event.Event;

/**
 * Process-wide publish/subscribe. Events are delivered in order on one daemon bus thread; each
 * matching listener gets an event once, and one listener's failure does not stop the others.
 */
public class MessageBus {
	private static final Logger log = Logger.getLogger(MessageBus.class);

	private static final List<Listener> toAll = new CopyOnWriteArrayList<Listener>();
	private static final List<Map.Entry<Class<?>, Listener>> byType = new CopyOnWriteArrayList<Map.Entry<Class<?>, Listener>>();
	private static final List<Map.Entry<Object, Listener>> byNotifier = new CopyOnWriteArrayList<Map.Entry<Object, Listener>>();

	private static final ExecutorService bus = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MessageBus");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Every event from every notifier.
	 */
	public static void subscribe(Listener l) {
		toAll.add(l);
	}

	/**
	 * Events of eventType and its subclasses.
	 */
	public static void subscribe(Class<?> eventType, Listener l) {
		byType.add(Map.entry(eventType, l));
	}

	/**
	 * Every event whose notifier equals the one given.
	 */
	public static void subscribeToAllFrom(Object notifier, Listener l) {
		byNotifier.add(Map.entry(notifier, l));
	}

	/**
	 * Removes the listener from every subscription.
	 */
	public static void unsubscribe(Listener l) {
		toAll.remove(l);
		byType.removeIf(e -> e.getValue() == l);
		byNotifier.removeIf(e -> e.getValue() == l);
	}

	/**
	 * Queues the event for the listeners subscribed now.
	 */
	public static void notify(final Object notifier, final Event event) {
		final Set<Listener> to = new LinkedHashSet<Listener>(toAll);
		for (Map.Entry<Class<?>, Listener> e : byType) {
			if (e.getKey().isInstance(event)) to.add(e.getValue());
		}
		for (Map.Entry<Object, Listener> e : byNotifier) {
			if (e.getKey().equals(notifier)) to.add(e.getValue());
		}
		if (to.isEmpty()) return;
		bus.execute(() -> {
			for (Listener l : to) {
				try {
					l.onEvent(notifier, event);
				} catch (Throwable t) {
					log.warn("Listener " + l + " failed on: " + event, t);
				}
			}
		});
	}
}
