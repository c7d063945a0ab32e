package ca.pelvirex.web.complete;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.xml.io.ClassTransformer;

import java.util.ArrayList;
import java.util.List;

/** A set of CompleteResult entries for the same term.
 * This supports collisions of data across data sources.
 */
public class CompleteResults {
	/** The display name */
	@XMLNodeType("attribute")
	private final String display;
	
	private final List<CompleteResult> results = new ArrayList<CompleteResult>();
	
	/** Constructor
	 * @param key Primary key
	 */
	public CompleteResults(CompleteResult key) {
		// The display is copied from the first result, so it survives later clearing of that
		// result's display.
		this.display = key.getTerm();
		this.results.add(key);
	}
	
	public CompleteResult getPrimaryKey() {
		// The list always holds at least the constructor's result, so index 0 exists.
		return results.get(0);
	}
	
	public void addKey(CompleteResult key) {
		results.add(key);
	}
	
	public void setPrimaryKey(CompleteResult key) {
		// Inserts at the front and shifts earlier entries back, so the most recently set primary
		// key wins.
		results.add(0,key);
	}
	
	public List<CompleteResult> getResults() {
		return results;
	}
	
	public String getDisplay() {
		return display;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new ClassTransformer(this).toString(true);
	}
}
