package ca.pelvirex.web.subscription;

import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.notify.condition.NotificationListener;
import ca.pelvirex.java.notify.condition.NotificationSource;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.RepositoryNotificationCondition;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.user.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A background thread that holds the keys of subscribed objects and queues their modifications. It
 * calls doNotify once per subscription on each queued object.
 */
public abstract class SubscriptionHandler extends Thread implements NotificationListener {
	private static final Logger log = Logger.getLogger(SubscriptionHandler.class);
	
	private final List<Object> subbedKeys = new ArrayList<Object>();
	private final List<PersistentObject> toNotify = new Vector<PersistentObject>();

	/**
	 * The thread starts here, before any subclass constructor body has run.
	 */
	public SubscriptionHandler(Class<?>[] subscribedClasses) {
		init(subscribedClasses);
		start(); // For notifying
	}
	
	/**
	 * Override this to do something when a subscribable object is modified (notifications).
	 * 
	 * For instance, save in a queue, and if ready to be sent out, send out to the user
	 * via e-mail or other. 
	 * 
	 * @param user
	 * @param obj
	 */
	abstract protected void doNotify(User user, PersistentObject obj);

	protected void init(Class<?>[] subscribedClasses) {
		try {
			// A missing object is the expected result; only the lookup's side effect matters.
			JSQLQuery.getByKeyQuery(SubscriptionImpl.class, 0).getObject();
		}
		catch(NoSuchObjectException e) {
			// pre-init the class
		}
		for(int i = 0; i < subscribedClasses.length; i++) {
			Class<?> forClass = subscribedClasses[i];
			try {
				String sql = "select subscribable_id from subscription where subscribable_class='"+forClass.getName()+"'";
				Connection conn = JDBCRepository.openConnection();
				ResultSet rs = conn.prepareStatement(sql).executeQuery();
				while(rs.next()) {
					// Keys are stored as Integer, and contains() later compares by equals(), so
					// only objects with an Integer key equal to these will match.
					subbedKeys.add(rs.getInt(1));
				}
			}
			catch(SQLException e) {
				throw new RuntimeException("Error initializing subscriptions.", e);
			}
			// Registration is per class, but matching below is by key alone.
			RepositoryNotificationCondition.notifyOnModify(forClass, this);
		}
	}

	public void run() {
		while(true) {
			// Takes the oldest queued object each pass, and waits on the queue when it is empty.
			if(toNotify.isEmpty() == false) {
				PersistentObject obj = toNotify.remove(0);
				// Each subscription on the object gets its own doNotify call, so a user with two
				// subscriptions is notified twice.
				List<? extends SubscriptionImpl> subs = JSQLQuery.getObjectByFieldQuery(SubscriptionImpl.class, "subscribable", obj).getObjects();
				for(SubscriptionImpl sub : subs) {
					doNotify(sub.getUser(), obj);
				}
			}
			else {
				synchronized(toNotify) {
					try {
						// Checked again under the lock that onNotify takes to notify, so an object
						// queued since the check above is not left waiting. The loop never ends; an
						// interrupt just goes back to checking the queue.
						if(toNotify.isEmpty()) toNotify.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	public void onNotify(NotificationSource source,
			NotificationCondition condition) {
		if(condition instanceof RepositoryNotificationCondition) {
			RepositoryNotificationCondition cond = (RepositoryNotificationCondition) condition;
			PersistentObject obj = cond.getPersistentObject();
			if(obj != null) {
				// Only objects whose key was loaded at init or added by notifyFor are queued;
				// other modifications are only logged.
				if(subbedKeys.contains(obj.getKey())) {
					// toNotify is a Vector, so add() locks on its own; the synchronized block is
					// needed only for notify().
					toNotify.add(obj);
					synchronized(toNotify) {
						toNotify.notify();
					}
				}
				else {
					log.debug("No subscriptions for: "+obj.getClass()+":"+obj.getKey());
				}
			}
			else {
				log.warn("No object for condition: "+cond);
			}
		}
	}

	/**
	 * Adds the key so later modifications of this object are queued. A key already present is left
	 * as is.
	 */
	public void notifyFor(PersistentObject obj) {
		Object key = obj.getKey();
		if(subbedKeys.contains(key) == false) {
			subbedKeys.add(key);
			log.info("Will notify on change of "+obj.getClass().getName()+":"+key);
		}
		else {
			log.debug("Already notifying on change of: "+obj.getClass().getName()+":"+key);
		}
	}
}
