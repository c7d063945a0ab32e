/*
 * Binds a tag name through TagProcessor and implements PostProcessor. Subclasses define
 * postProcess for one element, given the page XSL, the template parameters and the tag content.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.xml.xsl.XSL;

import java.util.Map;

import org.w3c.dom.Element;

public abstract class DOMTagProcessor extends TagProcessor implements PostProcessor {

	public DOMTagProcessor(String tagName) {
		super(tagName);
	}

	public abstract void postProcess(Element elem, XSL pageXSL, Map<String,Object> templateParams, String tagContent) throws Exception, Throwable;
}
