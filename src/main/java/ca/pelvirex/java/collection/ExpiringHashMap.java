/*
 * A HashMap whose entries lapse a fixed time after their latest put. A side map records each key's
 * put time. Each overridden access is synchronized and first purges lapsed entries from both maps.
 * Methods that are not overridden, such as entrySet, values and isEmpty, run without the purge or
 * the lock.
 */
package ca.pelvirex.java.collection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A synchronized map whose entries disappear expiryMillis after their put; expired entries are
 * dropped on access. keySet() is a copy.
 */
public class ExpiringHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final long expiryMillis;
	/**
	 * Holds the put time for each key; putting a key again resets its clock, so the lapse counts
	 * from the latest put.
	 */
	private final Map<Object, Long> putTimes = new HashMap<Object, Long>();

	public ExpiringHashMap(long expiryMillis) {
		this.expiryMillis = expiryMillis;
	}

	private void purge() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<Object, Long>> it = putTimes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Long> e = it.next();
			// Expiry is inclusive: with expiryMillis 1000, an entry put at time t is gone at
			// t+1000.
			if (now - e.getValue() >= expiryMillis) {
				super.remove(e.getKey());
				it.remove();
			}
		}
	}

	@Override
	public synchronized V put(K key, V value) {
		purge();
		putTimes.put(key, System.currentTimeMillis());
		return super.put(key, value);
	}

	@Override
	public synchronized V get(Object key) {
		purge();
		return super.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		purge();
		return super.containsKey(key);
	}

	@Override
	public synchronized V remove(Object key) {
		purge();
		putTimes.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized int size() {
		purge();
		return super.size();
	}

	@Override
	public synchronized Set<K> keySet() {
		purge();
		return new HashSet<K>(super.keySet());
	}
}
