package ca.pelvirex.security.user;

import java.util.HashMap;
import java.util.Map;

/**
 * A thread that runs its target as a user and carries named values (augments). The static
 * methods work on the current thread, which must be a SecureThread.
 */
public class SecureThread extends Thread {

	private final Map<String, Object> augments = new HashMap<String, Object>();
	private User user;
	protected Throwable error;

	public SecureThread(User user, Runnable target) {
		super(target);
		this.user = user;
	}

	/** Runs the target; what it throws is kept in error. */
	public void run() {
		try {
			super.run();
		} catch (Throwable t) {
			error = t;
		}
	}

	/** Starts the thread and waits for its end; then see getError(). */
	public void startAndWait() {
		start();
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean hadError() {
		return error != null;
	}

	public Throwable getError() {
		return error;
	}

	public void addAugment(String name, Object value) {
		synchronized (augments) {
			augments.put(name, value);
		}
	}

	protected Object _getAugment(String name) {
		synchronized (augments) {
			return augments.get(name);
		}
	}

	protected void _forget(String... keys) {
		synchronized (augments) {
			for (String k : keys) augments.remove(k);
		}
	}

	protected void _setUser(User user) {
		this.user = user;
	}

	protected User _getUser() {
		return user;
	}

	/** Drops the user: the thread runs as the default user. */
	protected void _logout() {
		user = null;
	}

	private static SecureThread current() {
		Thread t = Thread.currentThread();
		if (!(t instanceof SecureThread)) throw new IllegalThreadStateException("Not a SecureThread: " + t.getName());
		return (SecureThread) t;
	}

	public static Object getAugment(String name) {
		return current()._getAugment(name);
	}

	/** The augment, or dflt, which is then kept as the augment. */
	public static Object getAugment(String name, Object dflt) {
		SecureThread t = current();
		Object v = t._getAugment(name);
		if (v == null) {
			t.addAugment(name, dflt);
			v = dflt;
		}
		return v;
	}

	public static void augment(String name, Object value) {
		current().addAugment(name, value);
	}

	public static void setUser(User user) {
		current()._setUser(user);
	}

	/** The current thread's user, null when none is set. */
	public static User getUser() {
		return current()._getUser();
	}

	/** Logs the current thread's user out; nothing on other threads. */
	public static void logout() {
		if (Thread.currentThread() instanceof SecureThread) current()._logout();
	}
}
