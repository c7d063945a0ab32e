/*
 * Streams a whole file as characters to a response writer, and reports the file's name and a MIME
 * type detected from the file. The file is opened again on each write call. The caller keeps the
 * output writer, which is neither flushed nor closed here.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class FileWriter implements ResultWriter {

  private static final Logger log = Logger.getLogger(FileWriter.class);

  private File file;

  public FileWriter(File toStream) throws TransformerException {
    this.file = toStream;
  }

  public void write(PrintWriter out, Element streamElem, QueryParams params) throws WebException,
      IOException {

    log.debug("Streaming file: " + file.getAbsolutePath());

    BufferedReader in = new BufferedReader(new FileReader(file));
    try {
      // Copies in 512-character chunks until read returns -1 at end of file; finally closes the
      // file reader even if writing to out fails.
      char[] buff = new char[512];
      int read = in.read(buff);
      while (read > 0) {
        out.write(buff, 0, read);
        read = in.read(buff);
      }
    } finally {
      in.close();
    }
  }

  public String getFilename() {
    return file.getName();
  }

  public String getContentType() {
    try {
      return MimeTypeManager.getMimeTypeFor(file).toString();
    } catch (CouldNotDivineMimeTypeException e) {
      log.warn("Error resolving content type for: " + file.getAbsolutePath(), e);
      return "text/plain";
    }
  }

}
