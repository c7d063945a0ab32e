package ca.pelvirex.java.io;

import java.io.IOException;
import java.io.Reader;

import ca.pelvirex.java.mime.MimeType;

/**
 * A Reader that carries a MIME type and an optional suggested file name; reads go to the wrapped
 * reader.
 */
public class ResultReader extends Reader {
	private final Reader in;
	private final MimeType mimeType;
	private final String suggestedFileName;

	public ResultReader(Reader in, MimeType mimeType, String suggestedFileName) {
		this.in = in;
		this.mimeType = mimeType;
		this.suggestedFileName = suggestedFileName;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public String getSuggestedFileName() {
		return suggestedFileName;
	}

	@Override
	public int read(char[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
