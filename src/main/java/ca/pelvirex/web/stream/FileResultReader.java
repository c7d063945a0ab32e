/*
 * Presents a file's character content to the ResultReader machinery under the MIME type detected
 * for that file and the file's own name, and can remove the file once reading ends.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.java.io.ResultReader;
import ca.pelvirex.java.mime.MimeTypeManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileResultReader extends ResultReader {
  
  private final boolean deleteAfterDeliver;
  private final File file;
  
  public FileResultReader(File file, boolean deleteAfterDeliver) throws IOException {
    super(new FileReader(file), MimeTypeManager.getMimeTypeFor(file), file.getName());
    this.deleteAfterDeliver = deleteAfterDeliver;
    this.file = file;
  }
  
  /**
   * The superclass close runs first, so the file's reader is released before the file is deleted,
   * and the delete happens only when deleteAfterDeliver was true.
   */
  public void close() throws IOException {
    super.close();
    if (deleteAfterDeliver) {
      file.delete();
    }
  }
  
}
