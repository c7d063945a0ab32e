/*
 * Describes a result delivered as characters to a PrintWriter, with a content type and a file name
 * that implementations may leave null; write may throw any Throwable.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

public interface ResultWriter {
  public String getContentType();
  public String getFilename();
  public void write(PrintWriter out, Element streamElem, QueryParams params)
  throws WebException, IOException, Throwable;
}
