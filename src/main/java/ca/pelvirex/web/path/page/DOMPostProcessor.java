/*
 * Declares one callback that takes an extracted, trimmed document, the template parameters and the
 * page XSL, and that may throw any Throwable.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.xml.xsl.XSL;

import java.util.Map;

import org.w3c.dom.Document;

public interface DOMPostProcessor {

	public void postPocessHTML(Document extractedTrimmedDoc, Map<String, Object> templateParams,XSL pageXsl) throws Throwable;

}
