package ca.pelvirex.java.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text.
 */
public class StackUtil {

	/**
	 * The stack of the calling thread, without this method.
	 */
	public static String getStackTrace() {
		StackTraceElement[] st = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < st.length; i++) {
			sb.append("\tat ").append(st[i]).append('\n');
		}
		return sb.toString();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * The throwable and at most maxFrames of its frames.
	 */
	public static String getStackTrace(Throwable t, int maxFrames) {
		StringBuilder sb = new StringBuilder(t.toString());
		StackTraceElement[] st = t.getStackTrace();
		for (int i = 0; i < st.length && i < maxFrames; i++) {
			sb.append("\n\tat ").append(st[i]);
		}
		return sb.toString();
	}
}
