/*
 * A configuration entry whose text value is a path, turned into a new File on each read.
 */
package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

import java.io.File;

/**
 * A file or directory; a relative path is taken from the working directory.
 */
public class FileConfigurationEntry extends ConfigurationEntry {

	private boolean mustExist;

	private FileConfigurationEntry() {
	}

	public FileConfigurationEntry(String name, String defaultPath, String description) {
		super(name, defaultPath, description);
	}

	public FileConfigurationEntry(String name, File defaultFile, boolean mustExist, String description) {
		// A null default file leaves the default unset, so getFileValue returns null until a value
		// is given.
		super(name, defaultFile == null ? null : defaultFile.getPath(), description);
		this.mustExist = mustExist;
	}

	public File getFileValue() {
		String v = getStringValue();
		return v == null ? null : new File(v);
	}
}
