package ca.pelvirex.web.extensions.trans;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Translation via Google.
 */
public class GoogleTranslator implements Translator {
   
	/** The translation service's address; the text and the language pair are added to it */
	public static final StringConfigurationEntry CFG_URL = new StringConfigurationEntry("url", "http://ajax.googleapis.com/ajax/services/language/translate?v=1.0", "Address of the translation service");

	@Override
	public String translate(String fromLang, String toLang, String txt) throws IOException {
		
		if (toLang.contains("-")) {
			toLang = toLang.substring(0, toLang.indexOf("-"));
		}
		
		if (fromLang.contains("-")) {
			fromLang = fromLang.substring(0, fromLang.indexOf("-"));
		}
		
		if (toLang.equals(fromLang)) {
			// short circuit
			return txt;
		}

		// If the text contains a new line, and Google was done right, we'd get an array of strings.
		// Cheat.  Send the newline chars as a newline escape, like every other character the query can't hold.
		txt = URLEncoder.encode(txt, "UTF-8");
		
		String urlStr = CFG_URL.getStringValue()+"&q="+txt+"&langpair="+fromLang+"%7C"+toLang;
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		// Looks suspicious w/o a real brower
		conn.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.11) Gecko/20071204 Ubuntu/7.10 (gutsy) Firefox/2.0.0.11");
		String from = "http://site.example";
		try {
			from = RequestHandlerThread.getURLString();
		} catch (Throwable t) {}
		conn.addRequestProperty("Referer", from);
		String result = IOUtil.readFromStream(conn.getInputStream());
		int pos = result.indexOf("translatedText\":\"");
		if (pos > -1) {
			result = result.substring(pos + "translatedText\":\"".length());			
		}
		pos = result.indexOf("\"}, \"responseDetails");
		if (pos > -1) {
			result = result.substring(0, pos);			
		}
		result = result.replace("\\u0026", "&");
		return result;
	}
	
}
