/*
 * Links one user to one subscribable object with a subscription type, whose only value is ALL.
 */
package ca.pelvirex.web.subscription;

import ca.pelvirex.security.user.User;

public interface Subscription {
	public enum SubscriptionType {ALL}
	
	User getUser();
	
	Subscribable getSubscribable(); 
	
	SubscriptionType getType();
}
