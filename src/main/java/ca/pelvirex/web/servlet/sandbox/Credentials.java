package ca.pelvirex.web.servlet.sandbox;

/**
 * The user and password a sandbox file is imported with; it is served only to a request URL that
 * carries them as its user info.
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
