/*
 * A configuration entry whose text value is parsed as an int.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

/**
 * A whole number.
 */
public class IntegerConfigurationEntry extends ConfigurationEntry {

	private IntegerConfigurationEntry() {
	}

	public IntegerConfigurationEntry(String name, int defaultValue, String description) {
		super(name, String.valueOf(defaultValue), description);
	}

	public Integer getIntValue() {
		String v = getStringValue();
		// Surrounding spaces are trimmed, so " 42 " gives 42; other non-numeric text throws
		// NumberFormatException.
		return v == null ? null : Integer.valueOf(v.trim());
	}
}
