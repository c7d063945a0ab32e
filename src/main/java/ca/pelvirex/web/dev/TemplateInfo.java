/*
 * Describes one XSLT template element: its name and match attributes, the comment text just before
 * it, and its xsl:param descendants. Each descendant is wrapped as a TemplateParameter, which
 * strips a case-insensitive @required marker from its comment and takes its first child's value as
 * the default.
 */
package ca.pelvirex.web.dev;

import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.xml.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemplateInfo {

	@XMLIgnore private final Element parent;
	@XMLNodeType("attribute")private String name;
	@XMLNodeType("attribute")private String matches;
	private String comment;

	public class TemplateParameter {
		@XMLIgnore private final Element elem;
		@XMLNodeType("attribute")private final String name;
		private String comment, defaultValue;
		/**
		 * Stays null unless the marker was found; it is never set to false.
		 */
		@XMLNodeType("attribute")private Boolean required;

		public TemplateParameter(Element elem) {
			this.elem = elem;
			this.name = elem.getAttribute("name");
			this.comment = XMLUtil.getPreceedingCommentText(elem);
			if (comment != null) {
				String upComment = comment.toUpperCase();
				if (upComment.contains("@REQUIRED")) {
					int pos = upComment.indexOf("@REQUIRED");
					// Only the first occurrence is cut: for "Id @Required" pos is 3, and the
					// result is "Id ".
					comment = comment.substring(0, pos) + comment.substring(pos+"@required".length());
					this.required = true;
				}
			}
			if (elem.getFirstChild() != null) {
				// Null when the first child is an element rather than text.
				this.defaultValue = elem.getFirstChild().getNodeValue();
			}
		}
	}
	private final List<TemplateParameter> parameters = new ArrayList<TemplateParameter>();

	public TemplateInfo(Element curr) {
		this.parent = curr;
		if (curr.hasAttribute("name")) {
			name = curr.getAttribute("name");
		}
		if (curr.hasAttribute("match")) {
			matches = curr.getAttribute("match");
		}
		init();
	}

	private void init() {
		comment = XMLUtil.getPreceedingCommentText(parent);
		// Collects matching elements at any depth below the template, in document order.
		NodeList paramNodes = parent.getElementsByTagName("xsl:param");
		for (int i = 0; i < paramNodes.getLength(); i++) {
			Element currPE = ((Element)paramNodes.item(i));
			parameters.add(new TemplateParameter(currPE));
		}
	}

	public String getName() {
		return name;
	}

	public String getMatches() {
		return matches;
	}

}
