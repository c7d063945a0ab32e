/*
 * Describes a result delivered as raw bytes to an OutputStream, along with the content type and
 * file name to announce for it.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;

public interface ResultStreamer {
  public String getContentType();
  public String getFilename();
  public void stream(OutputStream out, Element streamElem, QueryParams params)
  throws WebException, IOException;
}
