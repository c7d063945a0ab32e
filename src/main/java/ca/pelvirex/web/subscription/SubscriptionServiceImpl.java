/*
 * Subscription operations for the current user, built on the repository. subscribe creates a
 * SubscriptionImpl, which takes the current user, and saves it with Repo.update. Listing and bulk
 * removal query subscriptions by the user field, and unsubscribe looks up one row by user and
 * subscribable.
 */
package ca.pelvirex.web.subscription;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.Security;

import java.util.List;

@Publish
public class SubscriptionServiceImpl implements SubscriptionService {
	public List<? extends Subscription> getSubscriptions() {
		return JSQLQuery.getObjectByFieldQuery(SubscriptionImpl.class, "user", Security.getCurrentUser())
			.getObjects();
	}
	
	public Subscription subscribe(Subscribable toSubscribeTo) {
		return subscribe(toSubscribeTo, Subscription.SubscriptionType.ALL);
	}
	
	public Subscription subscribe(Subscribable toSubscribeTo, Subscription.SubscriptionType type) {
		SubscriptionImpl sub = new SubscriptionImpl(toSubscribeTo, type);
		Repo.update(sub);
		return sub;
	}
	
	public void unsubscribe(Subscribable toUnsubscribeFrom) throws NoSuchObjectException {
		// getObject throws NoSuchObjectException when the current user has no subscription to this
		// object, so in that case nothing is removed and the exception reaches the caller.
		SubscriptionImpl sub = JSQLQuery.getObjectByFieldQuery(SubscriptionImpl.class, 
				new String[] {"user", "subscribable"}, new Object[] {Security.getCurrentUser(), toUnsubscribeFrom})
		.getObject(); 
		((PersistentObject) sub).remove();
	}
	
	@Override
	public void unsubscribeAll() {
		List<? extends SubscriptionImpl> subs = JSQLQuery.getObjectByFieldQuery(SubscriptionImpl.class, "user", Security.getCurrentUser())
			.getObjects();
		for(SubscriptionImpl sub : subs) {
			((PersistentObject) sub).remove();
		}
	}
}
