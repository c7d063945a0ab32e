package ca.pelvirex.java.config;

/**
 * No configuration entry has the given key.
 */
public class NoSuchEntryException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchEntryException(String name) {
		super("No such configuration entry: " + name);
	}
}
