/*
 * Finds the MIME type for a file name from its extension, checking a built-in table first and the
 * JDK's file-name map second. It throws CouldNotDivineMimeTypeException when the name has no
 * extension or neither source knows it.
 */
package ca.pelvirex.java.mime;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * The MIME type of a file from its extension (case-insensitive): the web types below, then the
 * JDK's table.
 */
public class MimeTypeManager {
	private static final Map<String, String> types = new HashMap<String, String>();
	static {
		// Flat extension/type pairs. The loop reads them two at a time, so the array must keep an
		// even length.
		String[] table = {"html", "text/html", "htm", "text/html", "txt", "text/plain", "xml", "application/xml",
				"xsl", "application/xml", "xslt", "application/xml", "css", "text/css", "js", "application/javascript",
				"json", "application/json", "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg",
				"jpeg", "image/jpeg", "ico", "image/x-icon", "svg", "image/svg+xml", "pdf", "application/pdf",
				"zip", "application/zip", "jar", "application/java-archive"};
		for (int i = 0; i < table.length; i += 2) {
			types.put(table[i], table[i + 1]);
		}
	}

	/**
	 * @throws CouldNotDivineMimeTypeException when the name has no extension or an unknown one
	 */
	public static MimeType getMimeTypeFor(String fileNameOrPath) throws CouldNotDivineMimeTypeException {
		// Only the last path segment is kept, whichever separator style was used. With no
		// separator, -1 + 1 gives 0 and the whole string remains.
		String name = fileNameOrPath.substring(Math.max(fileNameOrPath.lastIndexOf('/'), fileNameOrPath.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// "README" throws here. ".profile" has its dot at 0, so its extension is "profile".
		if (dot < 0) throw new CouldNotDivineMimeTypeException(fileNameOrPath);
		String ext = name.substring(dot + 1).toLowerCase();
		String type = types.get(ext);
		if (type == null) type = URLConnection.getFileNameMap().getContentTypeFor("x." + ext);
		if (type == null) throw new CouldNotDivineMimeTypeException(fileNameOrPath);
		return new MimeType(type);
	}

	public static MimeType getMimeTypeFor(File f) throws CouldNotDivineMimeTypeException {
		return getMimeTypeFor(f.getName());
	}
}
