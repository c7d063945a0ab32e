/*
 * Delivers an InputStream, or a String turned into one, as raw bytes under a content type and file
 * name given by the caller. The first stream call consumes the source and closes it.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;

import org.w3c.dom.Element;

public class StreamStreamer implements ResultStreamer {
  
  private InputStream stream;
  private String contentType;
  private String fileName;
  
  public StreamStreamer(InputStream stream, String contentType, String fileName) {
    this.stream = stream;
    this.contentType = contentType;
    this.fileName = fileName;
  }
  
  public StreamStreamer(String toStream, String contentType, String fileName) {
    // StringBufferInputStream yields one byte per character, taking the low eight bits of each.
    this(new StringBufferInputStream(toStream), contentType, fileName);
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public String getFilename() {
    return fileName;
  }

  @Override
  public void stream(OutputStream out, Element streamElem, QueryParams params)
      throws WebException, IOException {
    try {
      IOUtil.copy(stream, out);
    } finally {
      out.flush();
      stream.close();
    }
  }
  
}
