/*
 * Parses an XSLT stylesheet from a URL once, at construction, and indexes each xsl:template
 * element that has a name attribute as a TemplateInfo keyed by that name, so named templates come
 * out as a list in name order.
 */
package ca.pelvirex.web.dev;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.xml.XMLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StylesheetInfo {

	private final URL src;
	@XMLIgnore private Document doc;
	/**
	 * Sorted by name; when two templates share a name, the later one in document order replaces
	 * the earlier.
	 */
	private final transient Map<String,TemplateInfo> namedTemplatesByName = new TreeMap<String,TemplateInfo>();
	@GetMethod("getNamedTemplates")
	private List<TemplateInfo> namedTemplates;

	public StylesheetInfo(URL src) throws IOException, Exception {
		this.src = src;
		init();
	}

	private void init() throws IOException, Exception {
		doc = XMLUtil.loadDocument(src.openStream());
		// Matches the literal qualified name, so templates written under any other prefix are not
		// found.
		NodeList templates = doc.getElementsByTagName("xsl:template");
		for (int i = 0; i < templates.getLength(); i++) {
			Element curr = ((Element)templates.item(i));
			if (curr.hasAttribute("name")) {
				namedTemplatesByName.put(curr.getAttribute("name"), new TemplateInfo(curr));
			}
		}
	}

	private List<TemplateInfo> getNamedTemplates() {
		return new ArrayList<TemplateInfo>(namedTemplatesByName.values());
	}

	public static String formatComment(String comment) {
		comment = comment.replaceAll("\n", "<br/>");
		return comment;
	}

}
