/*
 * A configuration entry whose text value is read as a boolean.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

/**
 * A true/false setting.
 */
public class BooleanConfigurationEntry extends ConfigurationEntry {

	private BooleanConfigurationEntry() {
	}

	public BooleanConfigurationEntry(String name, boolean defaultValue, String description) {
		super(name, String.valueOf(defaultValue), description);
	}

	public boolean getBooleanValue() {
		// Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
		// text gives false.
		return Boolean.parseBoolean(getStringValue());
	}
}
