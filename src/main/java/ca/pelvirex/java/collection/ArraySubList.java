/*
 * Holds one page of a larger result in an ArrayList, keeping where the page starts and,
 * optionally, how big the whole result is.
 */
package ca.pelvirex.java.collection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A SubList held in an ArrayList. The superset size is startPos + size() unless set.
 */
public class ArraySubList<T> extends ArrayList<T> implements SubList<T> {
	private static final long serialVersionUID = 1L;

	protected int startPos;
	protected int endIndex;
	/**
	 * The value -1 means unset, and getSuperSetSize then treats the page as the end of the result:
	 * startPos 20 with 5 items gives 25.
	 */
	protected int supersetSize = -1;

	public ArraySubList() {
	}

	public ArraySubList(Collection<? extends T> items, int startPos) {
		super(items);
		this.startPos = startPos;
		this.endIndex = startPos + items.size();
	}

	public void setSupersetSize(int total) {
		this.supersetSize = total;
	}

	public int getSuperSetSize() {
		return supersetSize < 0 ? startPos + size() : supersetSize;
	}

	public int getStartPos() {
		return startPos;
	}
}
