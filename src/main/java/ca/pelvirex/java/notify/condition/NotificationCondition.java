package ca.pelvirex.java.notify.condition;

/**
 * A condition that, once met, is handed to its NotificationListeners.
 */
public interface NotificationCondition {
}
