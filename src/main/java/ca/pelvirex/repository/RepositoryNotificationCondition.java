package ca.pelvirex.repository;

import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.notify.condition.NotificationListener;
import ca.pelvirex.java.notify.condition.NotificationSource;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * An object was added, updated or removed; listeners hear of it once its transaction commits.
 */
public class RepositoryNotificationCondition implements NotificationCondition {
	private static final Logger log = Logger.getLogger(RepositoryNotificationCondition.class);
	private static final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

	private final PersistentObject obj;

	public RepositoryNotificationCondition(PersistentObject obj) {
		this.obj = obj;
	}

	/** listener hears of every modified instance of forClass (subclasses included). */
	public static void notifyOnModify(Class<?> forClass, NotificationListener listener) {
		listeners.add(new Object[] { forClass, listener });
	}

	/** Tells the listeners of obj's class that it was modified. */
	public static void fire(NotificationSource source, PersistentObject obj) {
		for (Object[] l : listeners) {
			if (((Class<?>) l[0]).isInstance(obj)) {
				try {
					((NotificationListener) l[1]).onNotify(source, new RepositoryNotificationCondition(obj));
				} catch (RuntimeException e) {
					log.error("Listener failed on " + obj.getClass().getName() + ":" + obj.getKey(), e);
				}
			}
		}
	}

	public PersistentObject getPersistentObject() {
		return obj;
	}

	@Override
	public String toString() {
		return "modified " + obj.getClass().getName() + ":" + obj.getKey();
	}
}
