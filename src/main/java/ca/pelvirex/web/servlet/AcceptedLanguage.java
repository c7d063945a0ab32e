/*
 * Parses an HTTP Accept-Language header into one entry per comma-separated item, kept in the
 * client's order. Each entry is split into a primary language, an optional subtag and an optional
 * quality. get reads the header from the request bound to the current handler thread and hands it
 * to parse.
 */
package ca.pelvirex.web.servlet;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an HTTP Accepted Language.  Eg:
 * Accept-Language: en-ca,en;q=0.7,en-us;q=0.3
 *
 */
public class AcceptedLanguage {
	public String lang;
	public String type;
	public double quality;
	
	public AcceptedLanguage(String lang) {
		if (lang.contains(";")) {
			// The +3 skips the three characters ";q=", so "en;q=0.7" gives quality 0.7. With no
			// ';', quality keeps its default of 0.0.
			String val = lang.substring(lang.indexOf(";")+3);
			quality = Double.parseDouble(val);
			lang = lang.substring(0, lang.indexOf(";"));
		}
		
		// The quality suffix has already been removed by this point, so "en-us;q=0.3" ends with
		// lang "en" and type "us". Without a '-', type stays null.
		if (lang.contains("-")) {
			type = lang.substring(lang.indexOf("-")+1);
			lang = lang.substring(0, lang.indexOf("-"));
		}
		
		this.lang = lang;
	}

	/**
	 * Returns the Accepted Languages in the current request in the order given by the client.
	 * @return
	 */
	public static List<AcceptedLanguage> get() {
		final String acceptStr = RequestHandlerThread.getRequest().getHeader("Accept-Language");
		return parse(acceptStr);
	}

	public static List<AcceptedLanguage> parse(String acceptStr) {
		final List<AcceptedLanguage> langs = new ArrayList<AcceptedLanguage>();
		// A null or empty header gives an empty, modifiable list rather than null. Items are
		// trimmed, so "en-ca, en" yields "en-ca" and "en".
		if (acceptStr != null && !acceptStr.isEmpty()) {
			final String[] split = acceptStr.split(",");
			if (split.length > 0) {
				for (final String lang : split) {
					langs.add(new AcceptedLanguage(lang.trim()));
				}
			}
			
			return langs;
		}
		else {
			return langs;
		}
	}
	
	
}
