/*
 * Streams a supplied Reader to a PrintWriter under a given file name and MIME type, using
 * text/plain when no type is given. The first write consumes and closes the Reader, so each
 * instance delivers its content once.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ResultWriterImpl implements ResultWriter {
  
  private static final Logger log = Logger.getLogger(ResultWriterImpl.class);
  private final Reader in;
  private final String fileName;
  private MimeType type;
  
  public ResultWriterImpl(Reader in, String fileName, MimeType contentType) {
    this.in = in;
    this.fileName = fileName;
    this.type = contentType;
    if (this.type == null) {
      this.type = MimeType.TEXT_PLAIN;
    }
  }
  
  public ResultWriterImpl(Reader in) {
    this(in, null, null);
  }
  
  @Override
  public void write(PrintWriter out, Element streamElem, QueryParams params) throws WebException, IOException {
    log.debug("Streaming item: " + fileName);
    BufferedReader bufin = new BufferedReader(in);
    try {
      // Each 512-character chunk is flushed at once, so output reaches the client as it is read.
      // The finally flushes the rest and closes the BufferedReader, and with it the source Reader,
      // even on failure.
      char[] buff = new char[512];
      int read = bufin.read(buff);
      while (read > 0) {
        out.write(buff, 0, read);
        out.flush();
        read = bufin.read(buff);
      }
    } finally {
      out.flush();
      bufin.close();
    }
  }

  @Override
  public String getFilename() {
    return fileName;
  }

  @Override
  public String getContentType() {
    // Concatenation yields the MimeType's string form; type is never null here because the
    // constructor substitutes text/plain.
    return "" + type;
  }
  
}
