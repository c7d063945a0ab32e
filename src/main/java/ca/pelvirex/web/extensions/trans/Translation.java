/*
 * XML-mapped pair linking a text block's id, held as an attribute, to its translated text, held as
 * element text.
 */
package ca.pelvirex.web.extensions.trans;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

public class Translation {

	@XMLNodeType("attribute")
	public String id;
	
	@XMLNodeType("text")
	public String translated;

	protected Translation() {
		// empty.  Used during instantiation.
	}
	
	public Translation(String id, String translated) {
		this.id = id;
		this.translated = translated;
	}
}
