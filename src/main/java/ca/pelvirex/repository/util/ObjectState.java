package ca.pelvirex.repository.util;

import ca.pelvirex.repository.jdbc.JDBCRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repository's bookkeeping of a stored object: its key, the repository it came from, and the
 * fields not loaded yet. Enhanced classes call touch before they read a field and written before
 * they set one.
 */
public final class ObjectState {
	/** Stands for a collection field not loaded yet. */
	public static final Object COLLECTION = new Object[0];

	public Integer key;
	/** Null for an object read from XML: the default repository. */
	public final JDBCRepository repository;
	/** Lazy fields by name: a reference's {key, class}, or COLLECTION. */
	public final Map<String, Object> pending = new ConcurrentHashMap<String, Object>();

	public ObjectState(Integer key, JDBCRepository repository) {
		this.key = key;
		this.repository = repository;
	}

	public static ObjectState of(Object o) {
		return o instanceof PersistentObject ? ((PersistentObject) o).jsqlState() : null;
	}

	/** Loads o's field if it is lazy and still unloaded. */
	public static void touch(Object o, String field) {
		ObjectState s = of(o);
		if (s != null && !s.pending.isEmpty() && s.pending.containsKey(field)) {
			JDBCRepository.fetch(s.repository, o, field);
		}
	}

	/** The field is set: what the repository holds for it no longer counts. */
	public static void written(Object o, String field) {
		ObjectState s = of(o);
		if (s != null && !s.pending.isEmpty()) {
			s.pending.remove(field);
		}
	}

	/** PersistentObject.fetchField of enhanced classes. */
	public static void fetch(Object o, String field) {
		touch(o, field);
	}

	/** Gives o the key it had when it was written as XML, so storing it updates that row. */
	public static void setKey(Object o, Integer key) {
		ObjectState s = of(o);
		if (s == null) {
			((PersistentObject) o).jsqlState(new ObjectState(key, null));
		} else {
			s.key = key;
		}
	}
}
