/*
 * Signals that a permission check failed for a user.
 */
package ca.pelvirex.security;

import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;

/**
 * The current user lacks a permission.
 */
public class PermissionDeniedException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}

	public PermissionDeniedException(Permission p, User u) {
		// A null user shows as the text null in the message rather than failing.
		super("Permission denied: " + p + " for user " + (u == null ? null : u.getName()));
	}
}
