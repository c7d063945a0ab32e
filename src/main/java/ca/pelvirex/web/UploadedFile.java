package ca.pelvirex.web;

import ca.pelvirex.java.util.IOUtil;

import com.oreilly.servlet.multipart.FilePart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Represents an uploaded file, stored in a temporary directory.
 */
public class UploadedFile extends File {
  private static final long serialVersionUID = 1L;
  private static Logger log = Logger.getLogger(UploadedFile.class);

  private String contentType = null;
  private String extension = null;
  private String origFileName = null;

  /**
   * Construct from file part.
   * @throws IOException 
   */
  UploadedFile(FilePart filePart) throws IOException {
    super(createFile(filePart));
    this.deleteOnExit();
    this.contentType = filePart.getContentType();
    // origExt
    String name = filePart.getFileName();
    int pos = name.lastIndexOf(".");
    if (pos > -1) {
      this.extension = name.substring(pos);
      name = name.substring(0, pos + 1);
    } else {
      int slashPos = contentType.indexOf("/");
      if (slashPos != -1 && filePart.getContentType().length() > slashPos + 1) {
        extension = filePart.getContentType().substring(slashPos + 1);
      } // else no extension
    }
    origFileName = filePart.getFilePath();
  }
  
  private static String createFile(FilePart filePart) throws IOException {
    File tmpDir = IOUtil.getTempDirectory();
    // only the bare file name, so the client path cannot leave the temp dir
    File uploadDir = Files.createTempDirectory(tmpDir.toPath(), "ul").toFile();
    File currFile = new File(uploadDir,
        new File(filePart.getFileName()).getName());
    if (!currFile.getCanonicalPath().startsWith(
        uploadDir.getCanonicalPath() + File.separator)) {
      throw new IOException("Invalid uploaded file name: "
          + filePart.getFileName());
    }
    currFile.getParentFile().mkdirs();
    long bytes = filePart.writeTo(currFile);
    log.debug("Read file part: "+ currFile.getAbsolutePath() + " ("
        + filePart.getContentType() + " - " + bytes + " written)");
    return currFile.getAbsolutePath();
  }

  /**
   * @return the original file name of this file, as uploaded by the user.
   */
  public String getOriginalFileName() {
    return this.origFileName;
  }

  public String getContentType() {
    return this.contentType;
  }

  public String getSuggestedExtension() {
    return this.extension;
  }

  /**
   * Moves this uploaded file to a new location.
   * 
   * @param file
   * @throws IOException when it cannot be written there; the upload is then kept
   */
  public void saveAs(File file) throws IOException {
    if (!renameTo(file)) {
      IOUtil.copy(this, file);
    }
    delete();
    
    File p = getParentFile();
    File[] remaining = p.listFiles();
    if (remaining != null && remaining.length == 0) {
      p.delete();
    }
  }

  @Override
  public boolean delete() {
    boolean deleted = super.delete();
    if (this.getParentFile().listFiles().length == 0) {
      this.getParentFile().delete();
    }
    return deleted;
  }
}
