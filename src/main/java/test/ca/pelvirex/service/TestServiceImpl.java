package test.ca.pelvirex.service;

import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;

import java.util.Collections;

public class TestServiceImpl implements TestService {

	/** Also tells the subscribers (RemoteServiceTester's remote listener) that it echoed. */
	public String echo(String message, int times) {
		MessageBus.notify(this, new Event("echoed: " + message));
		return String.join(" ", Collections.nCopies(times, message));
	}
}
