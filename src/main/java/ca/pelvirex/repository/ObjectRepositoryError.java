package ca.pelvirex.repository;

/**
 * The repository failed: SQL or mapping errors of Repo, queries and RepositoryManager.exec.
 */
public class ObjectRepositoryError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ObjectRepositoryError(String msg) {
		super(msg);
	}

	public ObjectRepositoryError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
