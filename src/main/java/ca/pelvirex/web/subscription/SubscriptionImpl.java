/*
 * A stored subscription that ties the user who created it to a subscribable object, with type ALL
 * unless a type is given.
 */
package ca.pelvirex.web.subscription;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.User;

public class SubscriptionImpl implements Subscription {
	private static final long serialVersionUID = 1L; 
	
	private Subscription.SubscriptionType type = SubscriptionType.ALL;

	private UserImpl user;

	private Subscribable subscribable;

	/**
	 *  Do not call directly
	 */
	protected SubscriptionImpl() {
		
	}
	
	public SubscriptionImpl(Subscribable subscribed, SubscriptionType type) {
		this(subscribed);
		this.type = type;
	}
	
	public SubscriptionImpl(Subscribable obj) {
		// Both public constructors record Security.getCurrentUser() at construction time, so the
		// subscription belongs to whoever is current when it is built; the cast requires that user
		// to be a UserImpl.
		user = (UserImpl) Security.getCurrentUser();
		subscribable = obj;
	}

	public Subscribable getSubscribable() {
		return subscribable;
	}

	public SubscriptionType getType() {
		return type;
	}
	
	@Override
	public User getUser() {
		return user;
	}
}
