/*
 * One ingredient line: quantity and units are XML attributes declared with length 10, and the name
 * is the element's text.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;

class Ingredient
{
    @StringLength(10)
    @XMLNodeType("attribute")
    public String quantity;
    @StringLength(10)
    @XMLNodeType("attribute")
    public String units;
    @XMLNodeType("text")
    public String name;
}
