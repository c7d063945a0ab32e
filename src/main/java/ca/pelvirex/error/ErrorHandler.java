package ca.pelvirex.error;

/**
 * Told of errors that nothing else handled.
 */
public interface ErrorHandler {
	void handle(Throwable t);
}
