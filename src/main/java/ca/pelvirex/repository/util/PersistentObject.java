package ca.pelvirex.repository.util;

/**
 * What a stored object is at run time. The classes listed in META-INF/persistent-classes are made
 * PersistentObjects when they are built (see Enhancer); their sources do not say so.
 */
public interface PersistentObject {
	/** The Integer key, or null while transient. */
	Object getKey();

	/** Deletes this object from the repository (Repo.remove): whether it was stored. */
	boolean remove();

	/** Loads the named field now if it has not been loaded yet. */
	void fetchField(String field);

	/** The repository's bookkeeping of this object; the enhancement keeps it in a field. */
	default ObjectState jsqlState() {
		return null;
	}

	default void jsqlState(ObjectState state) {
		throw new UnsupportedOperationException(getClass().getName() + " is not listed in META-INF/persistent-classes");
	}
}
