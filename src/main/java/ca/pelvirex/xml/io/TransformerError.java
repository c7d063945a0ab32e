package ca.pelvirex.xml.io;

/**
 * An object could not be turned into XML, or XML into an object.
 */
public class TransformerError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransformerError(String msg) {
		super(msg);
	}

	public TransformerError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
