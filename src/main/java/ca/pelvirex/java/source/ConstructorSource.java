package ca.pelvirex.java.source;

/**
 * A public constructor of a ClassSource; src is its body.
 */
public class ConstructorSource {
	public String src;
	final String[] typeNames;
	final String[] paramNames;

	ConstructorSource(String[] typeNames, String[] paramNames, String src) {
		this.typeNames = typeNames;
		this.paramNames = paramNames;
		this.src = src;
	}
}
