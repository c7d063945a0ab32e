package ca.pelvirex.java.notify.condition;

/**
 * Where a met condition comes from (e.g. the repository).
 */
public interface NotificationSource {
}
