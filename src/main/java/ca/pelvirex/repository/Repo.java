package ca.pelvirex.repository;

import ca.pelvirex.repository.jdbc.JDBCConnection;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.util.ObjectState;
import ca.pelvirex.repository.util.PersistentObject;

/**
 * Stores and removes objects: in the calling thread's transaction if it has one (see
 * ObjectRepositoryConnection.getTransaction), else each call in a transaction of its own.
 * Storing an object also stores the new objects it refers to and, updated, those it holds by
 * {@code @Required} or {@code @Dependent} fields; removing it also removes those it holds by
 * {@code @Dependent} fields.
 */
public final class Repo {
	private Repo() {
	}

	/** Stores a new object (same as update). */
	public static Object add(Object obj) {
		return update(obj);
	}

	/** Inserts obj if it is transient, else updates it. */
	public static Object update(final Object obj) {
		JDBCRepository.run(repositoryOf(obj), null, new JDBCRepository.Work<Object>() {
			public Object run(JDBCConnection c) throws Exception {
				c.store(obj);
				return null;
			}
		});
		return obj;
	}

	/**
	 * Deletes obj, which becomes transient again (a later update stores it anew).
	 *
	 * @return whether it was stored
	 */
	public static boolean remove(final Object obj) {
		if (isTransient(obj)) {
			return false;
		}
		return JDBCRepository.run(repositoryOf(obj), null, new JDBCRepository.Work<Boolean>() {
			public Boolean run(JDBCConnection c) throws Exception {
				return c.remove(obj);
			}
		});
	}

	/** True when obj has never been stored (or was removed). */
	public static boolean isTransient(Object obj) {
		return !(obj instanceof PersistentObject) || ((PersistentObject) obj).getKey() == null;
	}

	private static JDBCRepository repositoryOf(Object obj) {
		ObjectState s = ObjectState.of(obj);
		return s == null ? null : s.repository;
	}
}
