package ca.pelvirex.java.collection.pool;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands out free instances, making a new one when none is free.
 */
public abstract class PoolImpl {
	private final Deque<Object> free = new ArrayDeque<Object>();

	protected abstract Object newInstance() throws InstantiationException;

	public synchronized Object takeInstance() throws InstantiationException {
		Object o = free.poll();
		return o != null ? o : newInstance();
	}

	public synchronized void returnInstance(Object o) {
		free.push(o);
	}
}
