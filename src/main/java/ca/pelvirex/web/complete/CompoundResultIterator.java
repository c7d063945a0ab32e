package ca.pelvirex.web.complete;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/** Class for combining result iterators together 
 * Alphabetical order is maintained
 */
public class CompoundResultIterator implements Iterable<CompleteResult>,Iterator<CompleteResult> {
	/**
	 * Holds one completer and its look-ahead result; a null result means that completer is
	 * exhausted.
	 */
	public class CompleterState {
		/** The completer */
		final Completer	completer;
		/** The next result */
		CompleteResult result;
		/** Constructor
		 * @param curr The current completer
		 */
		public CompleterState(Completer curr) {
			this.completer = curr;
			// Reading the first result here runs the completer's init and query at construction.
			if (this.completer.hasNext()) {
				this.result = this.completer.next();
			}
		}
		
		/** Go to next result */
		public void next() {
			this.result = null;
			if (this.completer.hasNext())
				this.result = this.completer.next();
		}
	}
	/** The log */
	private static final Logger log = Logger.getLogger(CompoundResultIterator.class);
	
	/** The completers */
	private final List<CompleterState> states = new ArrayList<CompleterState>();
	/** The results from this run */
	private CompleteResult nextResult;
	/** If this iterations is finished */
	private boolean finished = false;
	
	/** Constructor
	 * @param toRun The list of completers
	 */
	public CompoundResultIterator(List<Completer> toRun) {
		for (Completer curr: toRun) {
			try {
				// A completer that throws while being set up is logged and left out.
				this.states.add(new CompleterState(curr));
			} catch (Throwable t) {
				log.warn("Error initializing completer: " + curr.getClass().getName() + ".  Will not be used.",t);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		if (finished) {
			return false;
		}
		String firstDisplay = null;
		CompleterState chosenState = null;
		for (CompleterState state: this.states) {
			// Picks the smallest display across completers, so output is sorted only if each
			// completer yields in ascending order. The comparison is case-sensitive, a null
			// display compares as the text "null", and strict less-than keeps the earlier
			// completer on ties.
			if (state.result != null && (firstDisplay == null || ("" + state.result.display).compareTo(firstDisplay) < 0)) {
				firstDisplay = "" + state.result.display;
				chosenState = state;
			}
		}
		if (chosenState == null) {
			finished = true;
			return false;
		} else {
			// The chosen result is stored and its completer advanced here, so hasNext must be
			// called once before each next; next alone repeats the last value.
			nextResult = chosenState.result;
			chosenState.next();
			return true;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public CompleteResult next() {
		return this.nextResult;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		throw new RuntimeException("not implemented");
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<CompleteResult> iterator() {
		return this;
	}

}
