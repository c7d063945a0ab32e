package ca.pelvirex.java.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * A deliverable byte source with its metadata.
 */
public interface Streamable {
	/**
	 * Removes the backing file; false if there is none.
	 */
	boolean delete();

	long getLastModified();

	MimeType getMimeType();

	long getSize();

	InputStream getStream() throws IOException;
}
