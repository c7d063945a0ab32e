/*
 * Marks an object users can subscribe to, exposing its subscriptions and subscribed state.
 */
package ca.pelvirex.web.subscription;

import java.util.List;

public interface Subscribable {
	List<Subscription> getSubscriptions();

	boolean isSubscribed();
}
