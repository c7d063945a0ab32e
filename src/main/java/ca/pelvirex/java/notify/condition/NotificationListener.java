package ca.pelvirex.java.notify.condition;

/**
 * Called when a condition it registered for is met.
 */
public interface NotificationListener {
	void onNotify(NotificationSource source, NotificationCondition condition);
}
