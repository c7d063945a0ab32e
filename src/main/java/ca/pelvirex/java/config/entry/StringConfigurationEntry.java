/*
 * A configuration entry whose value is used as plain text.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

/**
 * A text setting.
 */
public class StringConfigurationEntry extends ConfigurationEntry {

	private StringConfigurationEntry() {
	}

	public StringConfigurationEntry(String name, String defaultValue, String description) {
		super(name, defaultValue, description);
	}

	/**
	 * Narrows the return type so that chained calls keep the StringConfigurationEntry type.
	 */
	@Override
	public StringConfigurationEntry setLevel(Relevance r) {
		super.setLevel(r);
		return this;
	}
}
