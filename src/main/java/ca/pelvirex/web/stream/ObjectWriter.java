/*
 * Turns any object into character output. A Reader or InputStream is streamed as given, and
 * anything else is serialized to XML by ClassTransformer and streamed from a string. All
 * conversion happens in the constructor, so write only copies the prepared reader, which the first
 * write consumes.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.meta.Dated;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ObjectWriter implements ResultWriter {

  private static final Logger log = Logger.getLogger(ObjectWriter.class);

  private Reader in;

  private String src;

  private boolean showTypes = true;

  /**
   * Holds the construction time unless a Dated value serialized as XML supplies its own
   * modification date.
   */
  private Date modifiedDate = new Date();

  public ObjectWriter(Object val, String key) throws TransformerException {
    this(val, key, true);
  }

  public ObjectWriter(Object val, String key, boolean showTypes) throws TransformerException {
    src = key;
    if (val instanceof Reader) {
      in = (Reader) val;
    } else if (val instanceof InputStream) {
      in = new InputStreamReader((InputStream) val);
    } else {
      log.info("Input object is a: "
          + val.getClass().getName()
          + ".  Will stream xml, return a Reader or InputStream to stream directly.");
      ClassTransformer xform = new ClassTransformer(val);
      if (!showTypes) {
        xform.suppressTypes();
      }
      in = new StringReader(xform.toString(true));
      // For Dated objects the response also gets a Last-Modified header taken from the object.
      if (val instanceof Dated) {
        modifiedDate = ((Dated) val).getModificationDate();
        RequestHandlerThread.addLastModifiedHeader(modifiedDate);
      }
    }
  }

  public void write(PrintWriter out, Element streamElem, QueryParams params) throws WebException,
      IOException {

    log.debug("Streaming from: " + src);

    IOUtil.copy(in, out, false);
  }

  public String getFilename() {
    return null;
  }

  /**
   * Reports application/xml for every source, including a Reader or InputStream passed through as
   * given.
   */
  public String getContentType() {
    return "application/xml";
  }

  public void setShowTypes(boolean showTypes) {
    this.showTypes = showTypes;
  }
}
