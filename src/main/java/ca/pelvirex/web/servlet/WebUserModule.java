/*
 * Keeps a per-user table of integer span values keyed by type, and persists it through a single
 * string field that is built from and parsed into that table.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.security.store.UserModuleImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * WebUserModule defines behaviour for users accessing the web interface.
 *
 */
public class WebUserModule extends UserModuleImpl {

	private static final long serialVersionUID = 1L;

	@GetMethod("getSpanString")
	@SetMethod("setSpanString")
	@StringLength(512)
	private String spanString;

	/**
	 * Being transient, this table is skipped by Java serialization, so its values are carried only
	 * through spanString.
	 */
	private transient Map<String, Integer> spanByType = new HashMap<>();

	private boolean unmunged;

	protected WebUserModule() {}

	/**
	 * Joins entries as key:value pairs separated by commas in HashMap order, so {a=3, b=5} gives
	 * "a:3,b:5" or "b:5,a:3", and an empty table gives an empty string.
	 */
	private String getSpanString() {
		String spanStr = "";
		for (String key : spanByType.keySet()) {
			Integer val = spanByType.get(key);
			if (spanStr != "") {
				spanStr += ",";
			}
			spanStr += key + ":" + val;
		}
		return spanStr;
	}

	/**
	 * Adds to the existing table without clearing it; a fragment with no colon is skipped, and one
	 * whose value is not an integer is reported and skipped, so "a:3,b:x,c" sets only a to 3.
	 */
	private void setSpanString(final String spanStr) {
		final String[] bits = spanStr.split(",");

		for (final String bit : bits) {
			final String[] parts = bit.split(":");

			if (parts.length >= 2) {
				try {
					spanByType.put(parts[0], Integer.parseInt(parts[1]));
				} catch (final NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A missing type is stored with the default and written out through store(), whereas
	 * setSpanning only changes the table in memory.
	 */
	public Integer getSpanning(final String spanType,
			final Integer defaultVal) {
		Integer val = spanByType.get(spanType);
		if (val == null) {
			val = defaultVal;
			spanByType.put(spanType, defaultVal);
			store();
		}
		return val;
	}

	public void setSpanning(final String spanType, final int spanning) {
		spanByType.put(spanType, spanning);
	}

}
