package ca.pelvirex.repository;

import java.util.Iterator;

/**
 * Goes through the results of a query row by row; its connection is released at the end, or by
 * close.
 */
public interface ResultIterator<T> extends Iterator<T> {
	void close();
}
