package ca.pelvirex.java.source;

/**
 * A javadoc comment for generated source.
 */
public class JavadocSource {
	private final String text;

	public JavadocSource(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "/**\n * " + text.replace("\n", "\n * ") + "\n */\n";
	}
}
