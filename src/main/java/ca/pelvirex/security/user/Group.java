package ca.pelvirex.security.user;

/**
 * A named set of users.
 */
public interface Group {
	String getName();
}
