package ca.pelvirex.service;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.source.ClassSource;
import ca.pelvirex.java.spec.SpecificationException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A way of calling services of another JVM, and of receiving its events. Implementations are listed
 * in the registry (META-INF/services/ca.pelvirex.service.ServiceConnectionMethod) and have a (URL)
 * constructor that refuses URLs they do not accept.
 */
@Register
public abstract class ServiceConnectionMethod implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicLong nextKey = new AtomicLong(1);
	private static final Map<Long, Listener> listenerByKey = new ConcurrentHashMap<Long, Listener>();

	private URL remoteAccessURL;

	public abstract Object sendServiceMethodRequest(Class<?> serviceClass, String methodName, Object[] args);

	/** Calls the method of that signature with the arguments by name; what it throws comes as the cause of an InvocationTargetException. */
	public abstract Object remoteExec(String methodSig, Class<?> serviceClass, Map<String, Object> params)
			throws ServiceInvocationException, InvocationTargetException;

	protected abstract ClassSource createSource(String accessorName, Class<? extends Service> serviceInterface) throws SpecificationException;

	protected abstract void doSubscribeToEvents(Listener listener) throws IOException;

	protected abstract void doUnsubscribe() throws IOException;

	protected abstract void doSendEvent(ListenerStub stub, Object notifier, Event event)
			throws IOException, ServiceInvocationException, InvocationTargetException;

	/** The URL the other side calls back on, when none was set. */
	protected abstract URL doGetRemoteAccessURL();

	public abstract boolean accepts(URL url);

	public abstract String getLocalIdentifier();

	public void setRemoteAccessURL(URL url) {
		this.remoteAccessURL = url;
	}

	public URL getRemoteAccessURL() {
		return remoteAccessURL != null ? remoteAccessURL : doGetRemoteAccessURL();
	}

	/** A stub standing for l on the other side; events sent to its key reach l. */
	protected ListenerStub createListenerStub(Listener l) {
		long key = nextKey.getAndIncrement();
		listenerByKey.put(key, l);
		return new ListenerStub(key, getRemoteAccessURL());
	}

	/** The listener a stub of that key stands for, or null. */
	public static Listener getListenerForStubKey(long key) {
		return listenerByKey.get(key);
	}

	public void subscribeToEvents(Listener l) throws IOException {
		doSubscribeToEvents(l);
	}

	public void unsubscribe() throws IOException {
		doUnsubscribe();
	}

	public void sendEvent(ListenerStub stub, Object notifier, Event event)
			throws IOException, ServiceInvocationException, InvocationTargetException {
		doSendEvent(stub, notifier, event);
	}
}
