package ca.pelvirex.java.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static string helpers.
 */
public class TextUtil {
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom random = new SecureRandom();

	public static String generateRandomAlphaString(int len) {
		return generateRandomAlphaString(len, LETTERS);
	}

	/**
	 * len characters drawn from alphabet.
	 */
	public static String generateRandomAlphaString(int len, String alphabet) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/**
	 * Puts sep before each upper-case letter but the first character: "firstName" gives "first Name".
	 */
	public static String separateUpcases(String s, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) sb.append(sep);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Pads with spaces on the right up to len.
	 */
	public static String pad(String s, int len) {
		return pad(s, len, " ", false, false);
	}

	/**
	 * Pads with spaces on the left up to len.
	 */
	public static String padLeft(String s, int len) {
		return pad(s, len, " ", false, true);
	}

	/**
	 * Pads s with padWith up to len, on the left if padOnLeft; cuts it to len if truncate.
	 */
	public static String pad(String s, int len, String padWith, boolean truncate, boolean padOnLeft) {
		if (s.length() >= len) return truncate ? s.substring(0, len) : s;
		StringBuilder fill = new StringBuilder();
		while (fill.length() + s.length() < len) {
			fill.append(padWith);
		}
		fill.setLength(len - s.length());
		return padOnLeft ? fill + s : s + fill;
	}

	public static String listToString(List<?> l, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Object o : l) {
			if (sb.length() > 0) sb.append(sep);
			sb.append(o);
		}
		return sb.toString();
	}

	public static String arrayToString(Object[] a) {
		return listToString(Arrays.asList(a), " ");
	}

	/**
	 * Like arrayToString, with the value after each -keypass/-storepass (or any -...pass) masked.
	 */
	public static String arrayToStringMasked(String[] cmd) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cmd.length; i++) {
			if (i > 0) sb.append(' ');
			boolean masked = i > 0 && cmd[i - 1].startsWith("-") && cmd[i - 1].toLowerCase().endsWith("pass");
			sb.append(masked ? "****" : cmd[i]);
		}
		return sb.toString();
	}

	public static String arrayToCSV(String[] a) {
		return String.join(",", a);
	}

	/**
	 * A byte count as "512 bytes", "1.2 KB", "3.4 MB" or "1.0 GB".
	 */
	public static String lengthToString(long bytes) {
		if (bytes < 1024) return bytes + " bytes";
		String[] units = {"KB", "MB", "GB", "TB"};
		double v = bytes;
		int u = -1;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return String.format(Locale.ROOT, "%.1f %s", v, units[u]);
	}

	/**
	 * A duration as e.g. "2 minutes 5 seconds"; a negative one as "0 seconds".
	 */
	public static String anotherMillisToString(long millis) {
		long secs = Math.max(0, millis) / 1000;
		long[] amounts = {secs / 86400, secs / 3600 % 24, secs / 60 % 60, secs % 60};
		String[] names = {"day", "hour", "minute", "second"};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < amounts.length; i++) {
			if (amounts[i] == 0) continue;
			if (sb.length() > 0) sb.append(' ');
			sb.append(amounts[i]).append(' ').append(names[i]).append(amounts[i] == 1 ? "" : "s");
		}
		return sb.length() == 0 ? "0 seconds" : sb.toString();
	}
}
