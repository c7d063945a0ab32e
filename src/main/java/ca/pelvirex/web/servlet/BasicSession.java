/*
 * Adds getters and setters for the logged-in User to HttpSession.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.security.user.User;

import javax.servlet.http.HttpSession;

public interface BasicSession extends HttpSession {
	public User getUser();
	public void setUser(User user);
	
}
