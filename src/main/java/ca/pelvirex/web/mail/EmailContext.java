/*
 * Captures the current user when constructed, plus the request URL and its host; url and host stay
 * null when getURLString throws IllegalThreadStateException, and host alone stays null when the
 * URL is malformed.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.net.MalformedURLException;
import java.net.URL;

public class EmailContext {
	User user = Security.currentUser();
	String url;
	String host;
	public EmailContext() {
		try {
			url = RequestHandlerThread.getURLString();
			try {
				host = new URL(url).getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} catch (IllegalThreadStateException e) {

		}
	}
}
