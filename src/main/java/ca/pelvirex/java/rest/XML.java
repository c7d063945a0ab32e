package ca.pelvirex.java.rest;

import ca.pelvirex.xml.DOM;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads values out of DOM elements by path.
 */
public class XML {
	/**
	 * Follows "/"-separated child element names from root; "@name" reads an attribute. Gives the
	 * text of the element reached, or the element itself when it has child elements; null when
	 * the path leads nowhere.
	 */
	public static Object getByPath(Element root, String path) {
		Element curr = root;
		for (String step : path.split("/")) {
			if (step.length() == 0) {
				continue;
			}
			if (step.startsWith("@")) {
				String name = step.substring(1);
				return curr.hasAttribute(name) ? curr.getAttribute(name) : null;
			}
			curr = DOM.getChildElement(curr, step);
			if (curr == null) {
				return null;
			}
		}
		for (Node n = curr.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return curr;
			}
		}
		return curr.getTextContent();
	}
}
