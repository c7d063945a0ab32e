/*
 * Checked repository exception for a lookup that matched nothing; both constructors only pass
 * their arguments on to ObjectRepositoryException.
 */
package ca.pelvirex.repository;

/**
 * Nothing matches what was asked for.
 */
public class NoSuchObjectException extends ObjectRepositoryException {
	private static final long serialVersionUID = 1L;

	public NoSuchObjectException(String msg) {
		super(msg);
	}

	public NoSuchObjectException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
