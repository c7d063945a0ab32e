package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.lang.reflect.Type;

/**
 * An argument naming a file or directory.
 */
public class FileArgument extends Argument {

	private boolean mustExist;
	private boolean mustBeDirectory;

	protected FileArgument() {
	}

	public FileArgument(String[] names, String description, Type type) {
		super(names, description, type);
	}

	public void setMustExist() {
		mustExist = true;
	}

	/** Refuses an existing file that is not a directory; a missing one may be made later. */
	public void setMustBeDirectory() {
		mustBeDirectory = true;
	}

	@Override
	protected void check(String value) throws ArgumentException {
		File f = new File(value);
		if (mustExist && !f.exists()) {
			throw new ArgumentException("Does not exist: " + value + " (" + getPrimaryName() + ")");
		}
		if (mustBeDirectory && f.exists() && !f.isDirectory()) {
			throw new ArgumentException("Not a directory: " + value + " (" + getPrimaryName() + ")");
		}
	}

	public File getFileValue(ArgumentContext ctx) {
		String v = getValueAsString(ctx);
		return v == null ? null : new File(v);
	}
}
