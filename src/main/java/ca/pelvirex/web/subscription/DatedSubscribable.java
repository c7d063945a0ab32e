package ca.pelvirex.web.subscription;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.meta.DatedImpl;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.Security;

import java.util.ArrayList;
import java.util.List;

public class DatedSubscribable extends DatedImpl implements Subscribable {
	private static final long serialVersionUID = 1L;
	private final List<SubscriptionImpl> subscriptions = new ArrayList<SubscriptionImpl>();
	
	@XMLNodeType("attribute")
	@GetMethod("isSubscribed")
	@JSQLFieldMapping.JSQLIgnore
	private boolean isSubscribed;
	
	@Override
	public List getSubscriptions() {
		return subscriptions; 
	}
	
	/**
	 * The default user is never subscribed. With no loaded subscriptions this asks the repository
	 * for a subscription of the current user to this object, and a NoSuchObjectException means
	 * false. Otherwise only the loaded list is checked, by user equality.
	 */
	@Override
	public boolean isSubscribed() {
		if(Security.isDefaultUser()) {
			return false;
		}
		if(subscriptions.isEmpty()) {
			try {
				JSQLQuery.getObjectByFieldQuery(SubscriptionImpl.class, new String[] {"user", "subscribable"}, new Object[] {Security.getCurrentUser(), this}).getObject();
				return true;
			}
			catch(NoSuchObjectException e) {
				return false;
			}
		}
		for(Subscription sub : subscriptions) {
			if(Security.getCurrentUser().equals(sub.getUser())) {
				return true;
			}
		}
		return false;
	}
}
