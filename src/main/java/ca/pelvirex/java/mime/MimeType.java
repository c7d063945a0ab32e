/*
 * Holds a MIME type as a major and a minor part. Equality and hashing both use the "major/minor"
 * text, so two instances with the same parts act as the same map key.
 */
package ca.pelvirex.java.mime;

import java.io.Serializable;

/**
 * A MIME type as major/minor; toString gives the Content-Type value.
 */
public class MimeType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final MimeType TEXT_HTML = new MimeType("text", "html");
	public static final MimeType TEXT_PLAIN = new MimeType("text", "plain");
	public static final MimeType APPLICATION_XML = new MimeType("application", "xml");
	public static final MimeType APPLICATION_OCTET_STREAM = new MimeType("application", "octet-stream");

	protected String major;
	protected String minor;

	protected MimeType() {
	}

	public MimeType(String major, String minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * @param type "major/minor"
	 */
	public MimeType(String type) {
		// Text without '/' leaves i at -1, and substring(0, -1) throws. Both parts are trimmed and
		// lower-cased here, whereas the two-argument constructor stores its parts exactly as
		// given.
		int i = type.indexOf('/');
		this.major = type.substring(0, i).trim().toLowerCase();
		this.minor = type.substring(i + 1).trim().toLowerCase();
	}

	public String getMajor() {
		return major;
	}

	@Override
	public boolean equals(Object o) {
		// Any MimeType subclass that prints the same text counts as equal.
		return o instanceof MimeType && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return major + "/" + minor;
	}
}
