package ca.pelvirex.web.complete;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.xml.io.ClassTransformer;

/** A single result from a completer */
public class CompleteResult {
	/** The term displayed */
	@XMLNodeType("attribute")
	public String display;
	/** The description of this result */
	private String desc;
	/** The data found */
	private Object data;
	/** The key to auto complete */
	@XMLNodeType("attribute")
	public final Object key;
	/** The source Class of the completer */
	@XMLNodeType("attribute")
	Class<?> source;
	
	/** Constructor
	 * @param source Source completer
	 * @param key Key
	 * @param disp Display name
	 */
	public CompleteResult(Completer source,Object key,String disp) {
		// Only the completer's class is kept, not the completer instance.
		this.source = source.getClass();
		this.display = disp;
		this.key = key;
	}

	/** Constructor
	 * @param source Source completer
	 * @param key Key
	 * @param disp Display name
	 * @param data Data
	 */
	public CompleteResult(Completer source,Object key,String disp,Object data) {
		// Key, display and source are set by the three-argument constructor; data is the only
		// extra field.
		this(source,key,disp);
		this.data = data;
	}
	
	/** Constructor
	 * @param source Source completer class
	 * @param key Key
	 * @param disp Display name
	 */
	public CompleteResult(Class<?> source,Object key,String disp) {
		this.source = source;
		this.display = disp;
		this.key = key;
	}
	
	/** Constructor
	 * @param source Source completer
	 * @param disp Display name, also used as key
	 */
	public CompleteResult(Completer source,String disp) {
		// The display text doubles as the key, so the key is a String and is null only when disp
		// is.
		this(source,disp,disp);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new ClassTransformer(this).toString(true);
	}
	
	/** Get the term */
	public String getTerm() {
		return display;
	}
	
	/** Clear the term */
	void clearTerm() {
		// Once cleared, getTerm returns null; getCompletionsFor clears display directly after
		// grouping results by term.
		display = null;
	}
	
	/** Set the data
	 * @param data Data
	 */
	public void setData(Object data) {
		this.data = data;
	}
	
	/** Get the data source class
	 * @return Source class
	 */
	public Class<?> getSourceClass() {
		return source;
	}
}
