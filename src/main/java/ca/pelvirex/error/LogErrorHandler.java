/*
 * Reports errors that no other handler caught to the log4j error log.
 */
package ca.pelvirex.error;

import org.apache.log4j.Logger;

/**
 * Logs unhandled errors.
 */
public class LogErrorHandler implements ErrorHandler {
	private static final Logger log = Logger.getLogger(LogErrorHandler.class);

	public LogErrorHandler() {
	}

	@Override
	public void handle(Throwable t) {
		// A null error is logged as "Unhandled error: null" instead of failing.
		log.error("Unhandled error: " + (t == null ? null : t.getMessage()), t);
	}
}
