/*
 * Issues and checks a single sign-on cookie whose value is "name:digest", where the digest is an
 * MD5 hash, Base64-encoded, of the user name, the client's remote address and a shared secret.
 * authorize builds the cookie for the current response. isAuthorized reads it back from the
 * current request, recomputes the digest and returns the user when the digests match and the
 * required group is held. logout deletes the cookie and sets the session flag "removedAuthCookie";
 * isAuthorized checks that flag before anything else, and only authorize clears it. Every method
 * reads the request, response or session through RequestHandlerThread, so each must run while a
 * request is being handled.
 */
package ca.pelvirex.web.security.authorize;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.util.Base64;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.authorize.Authorizer;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import com.google.common.net.InternetDomainName;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Sign On Authorizer.
 */
public class CookieAuthorizer implements Authorizer {
	private static final Logger log = Logger.getLogger(CookieAuthorizer.class);
	/**
	 * The secret is appended to every digest, so sites that must accept each other's cookies need
	 * the same value here.
	 */
	public static final StringConfigurationEntry CFG_SECRET = new StringConfigurationEntry("cookieSecret", null, "Secret key shared between sites in SSO.  Protect this file");
	public static final StringConfigurationEntry CFG_COOKIE_NAME;
	static{
		// Only when no secret is configured are 24 random bytes drawn and stored Base64-encoded as
		// the secret.
		if(CFG_SECRET.getStringValue() == null){
			byte[] secret = new byte[24];
			new SecureRandom().nextBytes(secret);
			CFG_SECRET.setValueAsString(Base64.encode(secret));
			Security.log("Initialized cookie secret.");
		}
		CFG_COOKIE_NAME =  new StringConfigurationEntry("cookieName", "SSOAuth", "Name of the cookie used for SSO");
	}

	/**
	 * When null or blank, getCookieDomain derives the domain from the host of the current request.
	 */
	private String cookieDomain;
	/**
	 * Null means any user with a valid cookie is accepted; otherwise a group of exactly this name
	 * is needed, except for the admin user.
	 */
	private String requiredGroup;

	public void setRequiredGroup(String group){
		this.requiredGroup = group;
	}
	public void setCookieDomain(String domain){
		this.cookieDomain = domain;
	}

	/**
	 * Note: a remember of true gives cookie persistence, &nbsp;false does not.<br/>
	 * {@inheritDoc}
	 */
	public void authorize(User u, boolean remember) throws SecurityException {
		try {
			HttpServletRequest req = RequestHandlerThread.getRequest();
			HttpServletResponse resp = RequestHandlerThread.getResponse();
			int expire = 0;
			// The value is a max age in seconds; with remember false no max age is set, so the
			// servlet default of -1 leaves a cookie that lasts only for the browser session.
			if (remember) expire = 348028928;
			// The name comes first and isAuthorized splits the value at its first colon.
			String cookieVal = u.getName();
			String crypt = createCrypt(u.getName(), req);

			cookieVal += ":" + crypt;
			Cookie cookie = new Cookie(CFG_COOKIE_NAME.getStringValue(), cookieVal);
			cookie.setPath("/");
			if (expire != 0) cookie.setMaxAge(expire);
			cookie.setDomain(getCookieDomain());
			resp.addCookie(cookie);

			//in case something was previously logged out
			RequestHandlerThread.getSession().removeAttribute("removedAuthCookie");
		} catch (Exception e) {
			// Any failure, including a missing current request or session, is wrapped so callers
			// see only SecurityException.
			throw new SecurityException("Error authorizing with cookie", e);
		}
	}

	private String createCrypt(String name, HttpServletRequest req) throws NoSuchAlgorithmException,
	UnsupportedEncodingException {
		String ip = req.getRemoteAddr();
		String clearBody = name+":"+ip+":"+CFG_SECRET.getStringValue();

		byte[] bytesOfMessage = clearBody.getBytes("UTF-8");

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);

		return Base64.encode(thedigest);
	}

	private String getCookieDomain() {
		HttpServletRequest req = RequestHandlerThread.getRequest();
		
		String cookieDomain = this.cookieDomain;
		
		if(cookieDomain == null || cookieDomain.trim().length() == 0){

			URL reqURL = null;
			try {
				reqURL = new URL(""+req.getRequestURL());
			} catch (MalformedURLException e1) {
				// With an unparsable request URL the configured value, null or blank, is returned
				// unchanged.
				return cookieDomain;
			}
			String host = reqURL.getHost();
			
			int pos = host.indexOf(".");
			if(pos > -1){
				String[] parts = host.split("\\.");
				boolean isIP = false;
				try{
					// The host counts as an IP address only if every label parses as an integer;
					// the first label that fails leaves isIP false.
					for(int i=0;i<parts.length;i++){
						Integer.parseInt(parts[i]);
					}
					isIP = true;
				}catch (NumberFormatException e){ }
				if(isIP){
					//cookie for IP address, just use host
					cookieDomain = host;
				} else {
					if(parts.length == 2){
						//no subdomain, use the whole host
						cookieDomain = "." + parts[0] + "." + parts[1];
					}else{
						//subdomain, use the domain registered under a public suffix, else the last two labels
						InternetDomainName name = InternetDomainName.from(host);
						// When the host is not under a known public suffix, the last two labels
						// are used instead.
						cookieDomain = "."+(name.isUnderPublicSuffix() ? name.topPrivateDomain().name() : parts[parts.length-2]+"."+parts[parts.length-1]);
					}
				}
			}else{
				//localhost
				cookieDomain = host;
			}
		}
		return cookieDomain;
	}

	public User isAuthorized() throws SecurityException {

		// While the logout flag is set, every call deletes the cookie again and reports no user.
		if(RequestHandlerThread.getSession().getAttribute("removedAuthCookie") != null){
			deleteCookie();
			return null;
		}

		String origValue = null;
		try{
			String cookieName = CFG_COOKIE_NAME.getStringValue();
			HttpServletRequest req = RequestHandlerThread.getRequest();

			String cookieValue = null;
			// The first cookie with the configured name wins.
			if(req.getCookies() != null){
				for(Cookie c : req.getCookies()){
					if(c.getName().equals(cookieName)){ 
						cookieValue = c.getValue();
						break; 
					}
				}
			}
			// A request parameter with the cookie's name is accepted in place of the cookie and is
			// checked the same way.
			if(cookieValue == null ){
				//try to find the token in a request parameter of the same name
				cookieValue = req.getParameter(cookieName);
			}
			if(cookieValue == null){
				log.debug("No cookie or token was found");
				return null;
			} else {
				origValue = cookieValue;
				
				// With no colon, pos is -1 and substring throws; the general handler below then
				// deletes the cookie and returns null.
				int pos = cookieValue.indexOf(":");
				String username = cookieValue.substring(0, pos);
				String md5 = cookieValue.substring(pos+1);

				String created = createCrypt(username, req);
				// The digest is recomputed with the address of the current request, so a changed
				// address or secret fails here just like an edited value.
				if(!md5.equals(created)){
					log.warn("Cookie has been tampered with! User: "+username+" cookie: "+origValue);
					return null;
				}
				//cookie is authentic

				User u = Security.getUser(username);
				// Admin bypasses the group check.
				if(Security.USER_NAME_ADMIN.equals(u.getName()) || requiredGroup == null){
					return u;
				} else {
					boolean hasGroup = false;
					// The loop keeps going after a match; one group with the exact required name
					// is enough.
					for(Group currG : u.getGroups()){
						if(currG.getName().equals(requiredGroup)){
							hasGroup = true;
						}
					}
					if(hasGroup){
						return u;
					} else {
						Security.log.warn("Valid user in cookie: "+username+" but dening access as no group: "+requiredGroup);
						return null;
					}
				}
			}
		}catch (SecurityException e){
			// SecurityException is rethrown here so that the general handler below does not delete
			// the cookie for it.
			throw e;
		}catch(Exception e){
			// Any other failure removes the cookie, so a malformed value is not sent again.
			deleteCookie();
			Security.log.warn("Error authorizing cookie: "+origValue, e);
			return null;
		}
	}

	/**
	 * The cookie name, domain and path match the ones authorize sets, so this cookie replaces the
	 * issued one, and a max age of 0 makes the browser discard it.
	 */
	private void deleteCookie() {
		HttpServletResponse resp = RequestHandlerThread.getResponse();
		Cookie c = new Cookie(CFG_COOKIE_NAME.getStringValue(), "logout");
		c.setMaxAge(0);
		c.setDomain(getCookieDomain());
		c.setPath("/");
		resp.addCookie(c);
	}
	
	public void logout() {
		deleteCookie();
		//So that we don't try authorizing with an optional security, 
		// set logout in the session and check for it
		RequestHandlerThread.getSession().setAttribute("removedAuthCookie", true);
	}
}
