/*
 * Subscription operations: subscribe with an optional type, remove one subscription or all of
 * them, and list subscriptions; unsubscribe declares NoSuchObjectException.
 */
package ca.pelvirex.web.subscription;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.service.Service;

import java.util.List;

public interface SubscriptionService extends Service {
	public Subscription subscribe(Subscribable toSubscribeTo);

	public Subscription subscribe(Subscribable toSubscribeTo,
			Subscription.SubscriptionType type);

	public void unsubscribe(Subscribable toUnsubscribeFrom)
			throws NoSuchObjectException;

	public void unsubscribeAll();
	
	public List<? extends Subscription> getSubscriptions();
}
