package ca.pelvirex.java.mime;

import java.io.IOException;

/**
 * No MIME type is known for a file name.
 */
public class CouldNotDivineMimeTypeException extends IOException {
	private static final long serialVersionUID = 1L;

	public CouldNotDivineMimeTypeException(String nameOrPath) {
		super("Could not divine mime type for: " + nameOrPath);
	}
}
