/*
 * Wraps a container HttpSession, passing every standard call straight through to it and adding
 * getUser and setUser on top. The user is stored as an ordinary session attribute, so it can also
 * be read or removed through the generic attribute methods, and it is gone when the wrapped
 * session is invalidated.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.security.user.User;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class BasicSessionImpl implements BasicSession {
	/**
	 * Every HttpSession method reads or changes this wrapped session; the wrapper holds no session
	 * state of its own.
	 */
	private HttpSession basis;

	public BasicSessionImpl(final HttpSession basis) {
		this.basis = basis;
	}
	
	public long getCreationTime() {
		return basis.getCreationTime();
	}


	public String getId() {
		return basis.getId();
	}


	public long getLastAccessedTime() {
		return basis.getLastAccessedTime();
	}


	public ServletContext getServletContext() {
		return basis.getServletContext();
	}


	public void setMaxInactiveInterval(final int interval) {
		basis.setMaxInactiveInterval(interval);
	}


	public int getMaxInactiveInterval() {
		return basis.getMaxInactiveInterval();
	}


	public HttpSessionContext getSessionContext() {
		return basis.getSessionContext();
	}


	public Object getAttribute(final String name) {
		return basis.getAttribute(name);
	}


	public Object getValue(final String name) {
		return basis.getValue(name);
	}


	public Enumeration<?> getAttributeNames() {
		return basis.getAttributeNames();
	}


	public String[] getValueNames() {
		return basis.getValueNames();
	}


	public void setAttribute(final String name, final Object value) {
		basis.setAttribute(name, value);
	}


	public void putValue(final String name, final Object value) {
		basis.putValue(name, value);
	}


	public void removeAttribute(final String name) {
		basis.removeAttribute(name);
	}


	public void removeValue(final String name) {
		basis.removeValue(name);
	}


	public void invalidate() {
		basis.invalidate();
	}


	public boolean isNew() {
		return basis.isNew();
	}



	/**
	 * Reads the "user" attribute, so it returns null until setUser has been called on this
	 * session. The cast fails if other code stored a non-User value under that name.
	 */
	public User getUser() {
		return (User) getAttribute("user");
	}



	public void setUser(final User user) {
		setAttribute("user", user);
	}

}
