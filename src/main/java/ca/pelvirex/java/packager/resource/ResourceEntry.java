package ca.pelvirex.java.packager.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.MimeTypeManager;

/**
 * One resolved resource: the path it was asked by, where it is, and its size and time stamp.
 */
public class ResourceEntry implements ResourceItem {
	protected String name;
	protected String path;
	protected URL location;
	protected boolean local;
	protected long length;
	protected long lastModified;

	protected ResourceEntry() {
	}

	public ResourceEntry(String path, URL location, boolean local) throws IOException {
		this.path = path;
		this.name = path.substring(path.lastIndexOf('/') + 1);
		this.location = location;
		this.local = local;
		if (location.getProtocol().equals("file")) {
			try {
				File f = new File(location.toURI());
				length = f.length();
				lastModified = f.lastModified();
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		} else {
			URLConnection conn = location.openConnection();
			length = conn.getContentLengthLong();
			lastModified = conn.getLastModified();
		}
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public URL getLocation() {
		return location;
	}

	/**
	 * Whether it is in the local file tree rather than packaged on the classpath.
	 */
	public boolean isLocal() {
		return local;
	}

	public long length() {
		return length;
	}

	public long lastModified() {
		return lastModified;
	}

	/**
	 * The type from the name; application/octet-stream when it is not known.
	 */
	public MimeType mimeType() {
		try {
			return MimeTypeManager.getMimeTypeFor(name);
		} catch (CouldNotDivineMimeTypeException e) {
			return MimeType.APPLICATION_OCTET_STREAM;
		}
	}

	public InputStream getStream() {
		try {
			return location.openStream();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not open: " + location, e);
		}
	}

	@Override
	public String toString() {
		return path + " (" + location + ")";
	}
}
