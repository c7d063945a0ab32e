package ca.pelvirex.repository;

/**
 * Work run by RepositoryManager.exec in a transaction. Its result goes in value.
 */
public abstract class RepositoryOperation {
	protected Object value;

	/**
	 * @return true to commit, false to roll back
	 */
	public abstract boolean run(Transaction tx) throws Throwable;
}
