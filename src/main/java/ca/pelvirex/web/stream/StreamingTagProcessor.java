/*
 * Abstract base for page tag processors that are bound to a tag name and write their result
 * straight into the page output through stream, given the element, request parameters and the
 * page's XSL.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.path.page.PostProcessor;
import ca.pelvirex.web.path.page.TagProcessor;
import ca.pelvirex.xml.xsl.XSL;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public abstract class StreamingTagProcessor extends TagProcessor implements PostProcessor {
  
  public StreamingTagProcessor(String tag) {
    super(tag);
  }
  
  public abstract void stream(PrintWriter out, Element streamElem, QueryParams params, XSL src) throws Throwable;
  
}
