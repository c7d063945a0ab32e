package ca.pelvirex.repository;

/**
 * A store of objects, handing out connections to it.
 */
public interface ObjectRepository {
	ObjectRepositoryConnection takeConnection();

	/** Gives a connection back, rolling back what was not committed; null is ignored. */
	void returnConnection(ObjectRepositoryConnection conn);
}
