package ca.pelvirex.java.text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;

import ca.pelvirex.java.util.IOUtil;

/**
 * A cursor over a text: finds strings at or after the cursor and moves past them.
 */
public class ParseContext {
	public String toParse;
	public int pos;

	public ParseContext(String text) {
		this.toParse = text;
	}

	public ParseContext(URL u) throws IOException {
		this(IOUtil.readFromURL(u));
	}

	public ParseContext(File f) throws IOException {
		this(IOUtil.readFromFile(f));
	}

	public ParseContext(InputStream in) throws IOException {
		this(IOUtil.readFromStream(in));
	}

	public boolean contains(String s) {
		return toParse.indexOf(s, pos) >= 0;
	}

	/**
	 * Whether a occurs before b; also true when b does not occur.
	 */
	public boolean isBefore(String a, String b) {
		int ia = toParse.indexOf(a, pos);
		int ib = toParse.indexOf(b, pos);
		return ia >= 0 && (ib < 0 || ia < ib);
	}

	public boolean ifCanThenRepositionToAfter(String s) {
		return repositionToAfterQuiet(s);
	}

	public boolean repositionToAfterQuiet(String s) {
		int i = toParse.indexOf(s, pos);
		if (i < 0) return false;
		pos = i + s.length();
		return true;
	}

	public void repositionToAfter(String s) throws ParseException {
		if (!repositionToAfterQuiet(s)) throw notFound(s);
	}

	/**
	 * Moves to the start of s.
	 */
	public boolean repositionToBeforeQuiet(String s) {
		int i = toParse.indexOf(s, pos);
		if (i < 0) return false;
		pos = i;
		return true;
	}

	/**
	 * The text up to s; the cursor moves past s.
	 */
	public String parseUntil(String s) throws ParseException {
		String r = parseUntilQuiet(s);
		if (r == null) throw notFound(s);
		return r;
	}

	/**
	 * Like parseUntil, but null without moving when s does not occur.
	 */
	public String parseUntilQuiet(String s) {
		int i = toParse.indexOf(s, pos);
		if (i < 0) return null;
		String r = toParse.substring(pos, i);
		pos = i + s.length();
		return r;
	}

	public String parseUntilEnd() {
		String r = toParse.substring(pos);
		pos = toParse.length();
		return r;
	}

	private ParseException notFound(String s) {
		return new ParseException("Could not find: " + s, pos);
	}
}
