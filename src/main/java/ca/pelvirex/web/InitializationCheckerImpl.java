/*
 * Base for setup checks that keep users on a setup page until a subclass reports completion.
 * Subclasses register reachable paths by suffix, prefix, exact match or session attribute. They
 * may also set a permission that limits whom the check applies to. isAllowed tests these in a
 * fixed order and finally defers to doIsAllowed. Because isInitialized returns false here,
 * continueTesting stays true until a subclass overrides isInitialized.
 */
package ca.pelvirex.web;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public abstract class InitializationCheckerImpl implements
		InitializationChecker {

	/**
	 * Session attribute names mapped to the value they must hold; a null value accepts any
	 * non-null attribute.
	 */
	private final Map<String, Object> allowedIfInSession = new HashMap<String, Object>();

	protected final List<String> allowedEnds = new ArrayList<String>();
	protected final List<String> allowedStarts = new ArrayList<String>();
	protected final List<String> allowedEquals = new ArrayList<String>();

	protected String redirectURI;

	protected Permission requiredPermission;
	
	private String path;

	/**
	 * Stylesheets, /js and /images stay reachable by default; clearAllows removes these too.
	 */
	public InitializationCheckerImpl() {
		allowCSS();
		allowJSDir();
		allowImagesDir();
	}

	/**
	 * The redirect target is itself reachable: "/setup?step=1" allows any path starting with
	 * "/setup", while "/setup" is allowed only as an exact match.
	 */
	public InitializationCheckerImpl(String redirectURI) {
		this();
		this.redirectURI = redirectURI;
		if (redirectURI != null) {
			int pos = this.redirectURI.indexOf("?");
			if (pos > -1)
				allowStarts(redirectURI.substring(0, pos));
			else
				allowEquals(redirectURI);
		}
	}

	protected void showForOnlyAdmin() {
		requiredPermission = Security.PERM_SECURITY_ADMIN;
	}

	protected void showForAnyUser() {
		requiredPermission = null;
	}

	protected void showWhenPermission(Permission requiredPermission) {
		this.requiredPermission = requiredPermission;
	}

	protected void clearAllows() {
		allowedEnds.clear();
		allowedStarts.clear();
		allowedEquals.clear();
	}

	public boolean isInitialized() {
		return false;
	}

	public final boolean isAllowed(String path) {
		this.path = path;
		// A user lacking the required permission is allowed every path, so the check restricts
		// only users who hold it; with no permission set, it applies to everyone.
		if (requiredPermission != null
				&& !Security.currentUser().hasPermission(requiredPermission))
			return true;
		for (String curr : allowedEnds)
			if (path.endsWith(curr))
				return true;
		for (String curr : allowedStarts)
			if (path.startsWith(curr))
				return true;
		for (String curr : allowedEquals)
			if (path.equals(curr))
				return true;
		// Only the first listed key found in the session decides: a matching value, or a null
		// expected value, allows the path; otherwise false is returned without reaching the later
		// checks.
		if (!allowedIfInSession.isEmpty()) {
			HttpSession sess = RequestHandlerThread.getSession();
			for (String key : allowedIfInSession.keySet()) {
				Object val = allowedIfInSession.get(key);
				Object inSess = sess.getAttribute(key);
				if (inSess != null)
					if (val == null || val.equals(inSess))
						return true;
					else
						return false;
			}
		}
		// Matches the full redirect URI as a prefix, query string included, in addition to the
		// prefix registered by the constructor.
		if (redirectURI != null && path.startsWith(redirectURI))
			return true;
		return doIsAllowed(path);
	}

	protected boolean doIsAllowed(String path) {
		return false;
	}

	protected void allowCSS() {
		allowEnds(".css");
	}

	protected void allowEnds(String endsWith) {
		allowedEnds.add(endsWith);
	}

	protected void allowImagesDir() {
		allowStarts("/images");
	}

	private void allowStarts(String startsWith) {
		allowedStarts.add(startsWith);
	}

	protected void allowJSDir() {
		allowStarts("/js");
	}

	/**
	 * Allows exactly "/svc/" plus the fully qualified class name plus ".js".
	 */
	protected void allowServiceJS(Class<? extends Service> serviceClass) {
		allowEquals("/svc/" + serviceClass.getName() + ".js");
	}

	protected void allowServiceMethodJS(
			Class<? extends Service> serviceClass, String methodSig) {
		allowEquals("/svc/" + serviceClass.getName() + "."
				+ methodSig + ".js");
	}

	protected void allowEquals(String equals) {
		allowedEquals.add(equals);
	}

	protected void allowIfInSession(String key, Object value) {
		allowedIfInSession.put(key, value);
	}

	protected void allowIfInSession(String key) {
		allowIfInSession(key, null);
	}

	public void allowServices() {
		allowedStarts.add("/svc");
	}

	@Override
	public String getInitializationURI() {
		return redirectURI;
	}
	
	/**
	 * Once isInitialized turns true this returns false, and the request handler then drops the
	 * checker from its shared list.
	 */
	public boolean continueTesting() {
		return !isInitialized();
	}

}
