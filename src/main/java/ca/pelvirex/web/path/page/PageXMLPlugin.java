/*
 * A registered PreProcessor whose implementations receive the document, a current element, the
 * HTTP request, the query parameters and the render context, and may throw TransformerException.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.web.QueryParams;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xsl.RenderContext;

@Register
public interface PageXMLPlugin extends PreProcessor {

	public void augment(Document xslDoc, Element currentElem, HttpServletRequest request, QueryParams params, RenderContext render) throws TransformerException;

}
