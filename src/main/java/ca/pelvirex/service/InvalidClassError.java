package ca.pelvirex.service;

/**
 * A class cannot be used as a service: not a service interface, no implementation, or no accessor.
 */
public class InvalidClassError extends Error {
	private static final long serialVersionUID = 1L;

	public InvalidClassError(String msg) {
		super(msg);
	}

	public InvalidClassError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
