package ca.pelvirex.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Looks up direct children of DOM elements.
 */
public final class DOM {
	private DOM() {
	}

	/** The first direct child element of that name, or null. */
	public static Element getChildElement(Element parent, String tagName) {
		List<Element> found = getChildElements(parent, tagName);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The direct child elements of that name, in document order. */
	public static List<Element> getChildElements(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tagName)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/** The text of the first direct child element of that name, or null. */
	public static String getChildText(Element parent, String tagName) {
		Element e = getChildElement(parent, tagName);
		return e == null ? null : e.getTextContent();
	}
}
