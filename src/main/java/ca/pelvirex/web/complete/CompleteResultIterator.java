package ca.pelvirex.web.complete;

import java.util.Iterator;

/** Lazy iterator of results to allow for canceling lengthy operations.
 */
public abstract class CompleteResultIterator implements Iterator<CompleteResult>,Iterable<CompleteResult> {

	@Override
	public final boolean hasNext() {
		// Reaching the end closes the iterator, so callers that read to the end need not call
		// close.
		boolean res = doHasNext();
		if (!res)
			close();
		return res;
	}

	protected abstract boolean doHasNext();

	/** Close this iterator, signal cancel.
	 */
	public void close() {}
	
	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<CompleteResult> iterator() {
		// Returns itself, so it can be iterated only once.
		return this;
	}

	@Override
	public void remove() {
		throw new RuntimeException("Not implemented");
	}
}
