package ca.pelvirex.java.util;

/**
 * Standard Base64 with padding.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
