package ca.pelvirex.java.config;

/**
 * A configured value cannot be used.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
