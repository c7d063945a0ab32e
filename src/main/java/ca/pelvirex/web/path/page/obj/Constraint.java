/*
 * Holds one filter condition, mapped to XML with field and like as attributes and value as the
 * element's text.
 */
package ca.pelvirex.web.path.page.obj;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

public class Constraint {
	@XMLNodeType("attribute")
	public String field;
	@XMLNodeType("attribute")
	public String like;
	@XMLNodeType("text")
	public String value;
}
