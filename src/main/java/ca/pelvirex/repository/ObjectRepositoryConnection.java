package ca.pelvirex.repository;

import java.util.List;

/**
 * A connection taken from an ObjectRepository.
 */
public interface ObjectRepositoryConnection {
	/**
	 * The connection's transaction. From now until the connection is returned, Repo and the
	 * queries of the calling thread work in it.
	 */
	Transaction getTransaction();

	/** Same as getRepository().returnConnection(this). */
	void returnToRepository();

	/** The classes the repository has tables for. */
	List<Class<?>> getStoredClasses();

	ObjectRepository getRepository();
}
