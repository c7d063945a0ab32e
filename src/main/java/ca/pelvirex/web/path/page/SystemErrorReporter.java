/*
 * Logs each warning and error it receives through log4j, prefixed with where it occurred when a
 * line number is known. runtimeError logs the message like error does, then returns the
 * EvaluatorException built from the same details rather than throwing it, so the caller decides
 * whether to throw.
 */
package ca.pelvirex.web.path.page;

import org.apache.log4j.Logger;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Reports the JavaScript compressor's warnings and errors to the log.
 */
public class SystemErrorReporter implements ErrorReporter {
	private static final Logger log = Logger.getLogger(SystemErrorReporter.class);

	public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
		log.warn(where(sourceName, line, lineOffset) + message);
	}

	public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		log.error(where(sourceName, line, lineOffset) + message);
	}

	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
		error(message, sourceName, line, lineSource, lineOffset);
		return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
	}

	private static String where(String sourceName, int line, int lineOffset) {
		// A negative line gives no prefix at all, and a null source name becomes empty text; for
		// example null, 12, 4 gives ":12:4: ".
		return line < 0 ? "" : (sourceName == null ? "" : sourceName) + ":" + line + ":" + lineOffset + ": ";
	}
}
