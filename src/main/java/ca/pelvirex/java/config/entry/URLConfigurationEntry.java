/*
 * A configuration entry whose text value is parsed as a URL when it is read.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.ConfigurationException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A URL.
 */
public class URLConfigurationEntry extends ConfigurationEntry {

	private URLConfigurationEntry() {
	}

	public URLConfigurationEntry(String name, String defaultURL, String description) {
		super(name, defaultURL, description);
	}

	/** @return the URL, or null when unset */
	public URL getURLValue() throws ConfigurationException {
		String v = getStringValue();
		if (v == null) return null;
		try {
			return new URL(v);
		} catch (MalformedURLException e) {
			// A malformed value becomes a ConfigurationException that names the key and the bad
			// text, with the parse error as its cause.
			throw new ConfigurationException("Not a URL in " + getName() + ": " + v, e);
		}
	}
}
