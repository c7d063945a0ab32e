package ca.pelvirex.repository;

/**
 * A repository operation failed in a way its caller is expected to handle.
 */
public class ObjectRepositoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectRepositoryException(String msg) {
		super(msg);
	}

	public ObjectRepositoryException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
