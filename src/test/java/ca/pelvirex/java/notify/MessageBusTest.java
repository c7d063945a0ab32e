/*
 * Subscribes recorders to every event, to one event class and to one notifier, posts events, and
 * checks who received what before and after unsubscribing. A listener that throws is subscribed
 * first, and the others are still expected to be reached. Delivery is awaited by polling rather
 * than assumed to be done when notify returns.
 */
package ca.pelvirex.java.notify;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import ca.pelvirex.java.notify.event.Event;

public class MessageBusTest {
	static class SubEvent extends Event {
	}

	static class Recorder implements Listener {
		final List<Event> got = new Vector<Event>();

		public boolean onEvent(Object notifier, Event event) {
			got.add(event);
			return true;
		}
	}

	/**
	 * Polls every 20 ms, about two seconds at most, until r holds n events, then waits 100 ms more
	 * so that an extra delivery would still show in the counts.
	 */
	private static void await(Recorder r, int n) throws InterruptedException {
		for (int i = 0; i < 100 && r.got.size() < n; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	@Test
	public void deliversToAllByTypeAndByNotifierUntilUnsubscribed() throws Exception {
		Object n1 = new Object(), n2 = new Object();
		Recorder all = new Recorder(), byType = new Recorder(), fromN1 = new Recorder();
		Listener failing = (notifier, event) -> {
			throw new IllegalStateException("a failing listener stops no other");
		};
		MessageBus.subscribe(failing);
		MessageBus.subscribe(all);
		MessageBus.subscribe(SubEvent.class, byType);
		MessageBus.subscribeToAllFrom(n1, fromN1);
		// all is also subscribed to n1, yet all.got is expected to hold plain only once.
		MessageBus.subscribeToAllFrom(n1, all);
		Event plain = new Event("plain"), sub = new SubEvent(), last = new Event("last");
		MessageBus.notify(n1, plain);
		MessageBus.notify(n2, sub);
		await(all, 2);
		assertEquals(Arrays.asList(plain, sub), all.got);
		assertEquals(Arrays.asList(sub), byType.got);
		assertEquals(Arrays.asList(plain), fromN1.got);

		MessageBus.unsubscribe(all);
		MessageBus.unsubscribe(byType);
		MessageBus.notify(n1, new SubEvent());
		MessageBus.notify(n1, last);
		await(fromN1, 3);
		assertEquals(2, all.got.size());
		assertEquals(1, byType.got.size());
		assertEquals(last, fromN1.got.get(2));
		MessageBus.unsubscribe(failing);
		MessageBus.unsubscribe(fromN1);
	}
}
