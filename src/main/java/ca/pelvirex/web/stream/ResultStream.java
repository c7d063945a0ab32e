/*
 * Wraps an InputStream together with a MIME type and an optional suggested file name, so a byte
 * result carries delivery details while being read like any stream. Reads and close go straight to
 * the wrapped stream. Other InputStream methods such as available and skip keep the base class
 * behavior.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.MimeTypeManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResultStream extends InputStream {

  private final InputStream toDeliver;
  private MimeType mime;
  private final String suggestedName;
  
  /**
   * With no type given the stream is labelled text/plain, and its suggested name is null.
   */
  public ResultStream(InputStream toDeliver) {
    this(toDeliver, MimeType.TEXT_PLAIN, null);
  }
  public ResultStream(InputStream toDeliver, MimeType mimeType) {
    this(toDeliver, mimeType, null);
  }
  public ResultStream(InputStream toDeliver, MimeType mimeType, String suggestedName) {
    this.toDeliver = toDeliver;
    this.mime = mimeType;
    this.suggestedName = suggestedName;
  }
  /**
   * Opens the file buffered, and FileNotFoundException propagates. A file whose type cannot be
   * determined is labelled application/octet-stream, and the file's own name becomes the suggested
   * name.
   */
  public ResultStream(File file) throws FileNotFoundException {
    this.toDeliver = new BufferedInputStream(new FileInputStream(file));
    try {
      this.mime = MimeTypeManager.getMimeTypeFor(file);
    } catch (CouldNotDivineMimeTypeException e) {
      this.mime = MimeType.APPLICATION_OCTET_STREAM;
    }
    this.suggestedName = file.getName();
  }
  public MimeType getMimeType() {
    return mime;
  }
  public String getSuggestedFileName() {
    return suggestedName;
  }
  
  @Override
  public void close() throws IOException {
    toDeliver.close();
  }

  @Override
  public int read() throws IOException {
    return this.toDeliver.read();
  }
  @Override
  public int read(byte[] b) throws IOException {
    return this.toDeliver.read(b);
  }
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return this.toDeliver.read(b, off, len);
  }
}
