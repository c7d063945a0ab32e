package ca.pelvirex.web.servlet.sandbox;

/**
 * The user name and password that a file imported into a sandbox must be fetched with.
 */
public class Credentials {
	private final String user;
	private final String pass;

	public Credentials(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}
}
