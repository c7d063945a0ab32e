package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.annotations.StringLength;

/**
 * A class the repository has a table for, and the schema version it was last stored with.
 */
public class ClassSchemaInfo {
	private static final long serialVersionUID = 1L;

	@StringLength(255)
	private String className;
	long version;

	/** So the repository can load me. */
	protected ClassSchemaInfo() {
	}

	ClassSchemaInfo(String className, long version) {
		this.className = className;
		this.version = version;
	}

	public String getClassName() {
		return className;
	}

	public long getVersion() {
		return version;
	}
}
