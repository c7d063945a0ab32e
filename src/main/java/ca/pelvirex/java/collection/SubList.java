package ca.pelvirex.java.collection;

import java.util.List;

/**
 * One page of a larger result.
 */
public interface SubList<T> extends List<T> {
	/**
	 * The size of the whole result.
	 */
	int getSuperSetSize();

	/**
	 * The index of this page's first element in the whole result.
	 */
	int getStartPos();
}
