// Stand-in for the retired outside translation service that ca.pelvirex.web.extensions.trans.GoogleTranslator
// calls, written from that caller: it answers GET ...?q=<text>&langpair=<from>|<to> in the JSON form the caller
// reads, "translating" by marking the text with the target language ("[fr] text"). Point the configuration
// entry ca.pelvirex.web.extensions.trans.GoogleTranslator.url at it.
package stubs.translate;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * java stubs.translate.TranslationServer &lt;port&gt; [bind address, default 127.0.0.1]
 */
public class TranslationServer {

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs.translate.TranslationServer <port> [bind address]");
			System.exit(1);
		}
		String bind = args.length > 1 ? args[1] : "127.0.0.1";
		HttpServer server = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(args[0])), 0);
		server.createContext("/", TranslationServer::answer);
		server.start();
		System.out.println("Translation stand-in on http://" + bind + ":" + args[0] + "/ waiting for connections");
	}

	private static void answer(HttpExchange x) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = x.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String text = params.get("q");
		String[] langs = params.getOrDefault("langpair", "").split("\\|");
		String json;
		int status;
		if (text == null || langs.length != 2 || langs[1].isEmpty()) {
			status = 400;
			json = "{\"responseData\": null, \"responseDetails\": \"invalid text or language pair\", \"responseStatus\": 400}";
		} else {
			status = 200;
			json = "{\"responseData\": {\"translatedText\":\"" + escape("[" + langs[1] + "] " + text)
					+ "\"}, \"responseDetails\": null, \"responseStatus\": 200}";
		}
		System.out.println(status + " " + params.get("langpair") + " " + text);
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** A JSON string's content; '&' is written as \u0026, as the retired service did. */
	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c == '&' || c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
