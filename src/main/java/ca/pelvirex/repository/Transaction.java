package ca.pelvirex.repository;

/**
 * The transaction of an ObjectRepositoryConnection.
 */
public interface Transaction {
	void commitTransaction();

	/** Undoes the work since the last commit; objects first stored in it become transient again. */
	void rollbackTransaction();

	ObjectRepositoryConnection getConnection();
}
