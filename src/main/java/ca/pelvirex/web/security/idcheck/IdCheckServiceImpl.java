/*
 * A single endpoint for cross-site identity checks whose branch is chosen by query parameter.
 * "preregister" stores a hex-decoded return URL under a fresh key starting with "R" and returns
 * that key. A call with none of the three parameters reads the idcheck.request cookie holding that
 * key; for a logged-in user it checks the return URL, replaces the key with a new one stored
 * against the user name, sets cookies and redirects back. "check_cookie" then looks up the new key
 * and returns the user's name, groups and roles, and "do=deny" answers 401. Both key maps are
 * static and shared across requests.
 */
package ca.pelvirex.web.security.idcheck;

import ca.pelvirex.java.collection.ExpiringHashMap;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.LogoutEvent;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.stream.ResultWriter;
import ca.pelvirex.web.stream.ResultWriterImpl;

import com.google.common.net.InternetDomainName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@Publish
@Permission.AnonymousAccess
public class IdCheckServiceImpl implements IdCheckService {
	/**
	 * Keys belonging to the user who logged out are collected first and removed in a second loop,
	 * so the key set is not changed while it is being iterated.
	 */
	public static class LogoutListener implements Listener {
		public boolean onEvent(Object notifier, Event event) {
			if(event instanceof LogoutEvent){
				LogoutEvent le = (LogoutEvent)event;
				//Get all automatically expire in 30 minutes.
				// Remove all for specified user on logout,
				// auto clears when un-needed, but shouldn't
				// leave behind credentials. 

				List<String> toRemove = new ArrayList<String>();
				for(String key : userByKey.keySet()){
					String val = userByKey.get(key);

					if(le.user.getName().equals(val)){
						toRemove.add(key);
					}
				}
				for(String key : toRemove){
					userByKey.remove(key);
				}
			}
			return true;
		}
	}

	/**
	 * One minute in milliseconds.
	 */
	private static final long MINUTE = 60 * 1000L;

	private static final Logger log = Logger.getLogger(IdCheckServiceImpl.class);
	/**
	 * The two maps are built with 5*MINUTE = 300000 and 30*MINUTE = 1800000 as arguments.
	 */
	private static final Map<String,String> redirectByPreRegKey = new ExpiringHashMap(5*MINUTE);
	private static final Map<String,String> userByKey = new ExpiringHashMap(30*MINUTE);

	static{
		// Subscribed once, when the class is loaded.
		MessageBus.subscribe(LogoutEvent.class, new LogoutListener());
	}

	public ResultWriter idCheck() throws RedirectException {
		String result = null;
		HttpServletRequest req = RequestHandlerThread.getRequest();
		log.info("idcheck as: " +Security.currentUser().getName()+"\n"+req);
		HttpServletResponse resp = RequestHandlerThread.getResponse();
		QueryParams params = RequestHandlerThread.getParams();
		if(params.hasParam("preregister")){
			String preReg = params.getString("preregister", null);
			// Only the third colon-separated field is used; it is hex-decoded into the return URL,
			// so "2f61" gives the bytes 0x2f 0x61 and the URL "/a".
			String[] split = preReg.split(":");

			// unexpectedRedirect always throws, so a key without exactly three fields never
			// reaches the decoding below.
			if(split.length != 3){
				log.warn("Unexpected error in key, expected 3 values in: "+preReg);
				unexpectedRedirect(req);
			}

			String refURL = new String(fromHexString(split[2]));
			System.out.println("from: " + refURL);

			// create a unique pre auth key
			String preRegKey = "R" + TextUtil.generateRandomAlphaString(31,"0123456789");

			// The "R" prefix is what the cookie branch tests to recognize a preregistered key.
			redirectByPreRegKey.put(preRegKey, refURL);
			result = preRegKey;
		}else if(params.hasParam("check_cookie")){
			//authorized already
			String reqKey = params.getString("check_cookie", null);
			// A key that was never issued, has expired or was purged at logout gets "unknown key".
			if(!userByKey.containsKey(reqKey) ){
				result = "unknown key";
			}else{
				result = "OK";
				// The reply is line-based: "OK", the user name, a fixed string, then one "group:"
				// line per group and one "role:" line per role.
				User u = Security.getUser(userByKey.get(reqKey));
				result += "\n"+u.getName();
				result += "\n"+"2.0.20";
				if(!u.getGroups().isEmpty() || !u.getRoles().isEmpty()){

					for(Group g : u.getGroups()){
						result += "\ngroup:"+g.getName();
					}

					for(Role r : u.getRoles()){
						result += "\nrole:"+r.getName();
					}
				}
			}
		} else if(params.hasParam("do")){
			String doVal = params.getString("do", null);
			// Only "deny" produces a reply; any other value leaves result null, and the method
			// returns null.
			if(doVal.equals("deny")){
				Security.log("IDCheck denied access to: " +Security.getCurrentUser().getName()+".  Perhaps no match to IdcheckAllowData?");
				try{
					resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);	
				}catch (Exception e) {
					e.printStackTrace();
				}
				result = "Permission denied.";
			}
		} else {

			// try to (re)authorize
			Cookie reqCookie = RequestHandlerThread.getCookie("idcheck.request");
			if (reqCookie == null) {
				Security.log.warn("expected idcheck.request cookie");
				unexpectedRedirect(req);
			}
			String reqCookieVal = reqCookie.getValue();
			// Only preregistered keys are handled; any other cookie value falls through, and the
			// method returns null.
			if (reqCookieVal.startsWith("R")) {
				if(!Security.isDefaultUser()){
					// Removing the key makes each preregistration single-use.
					String redirect = redirectByPreRegKey.remove(reqCookieVal);
					if (redirect == null) {
						reqCookie.setMaxAge(0);
						resp.addCookie(reqCookie);
						Security.log.warn("Expected previous request.  No previous redirect found for key.");
						unexpectedRedirect(req);
					}
					if (!isRedirectAllowed(redirect, req)) {
						Security.log.warn("Redirect outside of the cookie domain: "+redirect);
						unexpectedRedirect(req);
					}

					//all good
					// create a unique auth key
					String regKey = TextUtil.generateRandomAlphaString(32, "0123456789");
					// The new key goes into idcheck.request, scoped to the root domain so that
					// sibling subdomains see it, and into a host-only idcheck cookie.
					String domain = determineRootDomain(req);
					reqCookie = new Cookie("idcheck.request", regKey);
					reqCookie.setValue(regKey);
					if(domain != null)
						reqCookie.setDomain("."+domain);
					reqCookie.setPath("/");
					resp.addCookie(reqCookie);
					Cookie idcheckCookie = new Cookie("idcheck", regKey);
					idcheckCookie.setPath("/");
					resp.addCookie(idcheckCookie);
					
					//remembered so that when we log out we destroy this key
					userByKey.put(regKey, Security.getCurrentUser().getName());

					// The redirect back to the preregistered URL is thrown, so normal return is
					// skipped.
					throw new RedirectException(redirect);
				} else {
					//User is not logged in, go there.
					redirectToLogin(req);
				}
			}
		}

		// Null for branches that produce no text.
		if (result == null) {
			//this is not a direct request but a sub-request.
			return null;
		} else {
			log.info("Returning:\n"+result);
			return new ResultWriterImpl(new StringReader(result));
		}
	}

	/**
	 * Every failure in the cookie flow ends in a redirect to the site root.
	 */
	private void unexpectedRedirect(HttpServletRequest req) throws RedirectException {
		//Just redirect to home.
		throw new RedirectException("/");
	}

	private String determineRootDomain(HttpServletRequest req) {
		String domain = null;
		try {
			domain = new URL(""+req.getRequestURL()).getHost();
			if (isIPAddress(domain)) return null; //only exact match for IP,
			int pos = domain.indexOf(".");
			if(pos == -1) return null;
			String[] split = domain.split("\\.");
			// the domain registered under a public suffix (example.co.uk for www.example.co.uk),
			// else the last two labels
			InternetDomainName name = InternetDomainName.from(domain);
			if (name.isUnderPublicSuffix()) return name.topPrivateDomain().name();
			return split[split.length-2]+"."+split[split.length-1];
		} catch (MalformedURLException e) {
			log.warn("Error parsing request url: "+req.getRequestURI()+".  Binding to current domain only");
			return null;
		}
	}

	private boolean isRedirectAllowed(String redirect, HttpServletRequest req) {
		// A path such as "/home" is accepted directly; "//host" skips this test and then fails as
		// a URL with no protocol, so it is refused.
		if (redirect.startsWith("/") && !redirect.startsWith("//") && redirect.indexOf('\\') == -1) return true;
		try {
			URL target = new URL(redirect);
			String protocol = target.getProtocol();
			// Only http and https targets pass.
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return false;
			String host = target.getHost().toLowerCase();
			String reqHost = new URL(""+req.getRequestURL()).getHost().toLowerCase();
			if (host.equals(reqHost)) return true;
			String domain = determineRootDomain(req);
			if (domain == null) return false;
			domain = domain.toLowerCase();
			return host.equals(domain) || host.endsWith("."+domain);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * True when every dot-separated label parses as an integer, so "localhost" gives false.
	 */
	private boolean isIPAddress(String domain) {
		String[] parts = domain.split("\\.");
		for (String part: parts) {
			try {
				Integer.parseInt(part);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	private void redirectToLogin(HttpServletRequest req) throws RedirectException {
		HttpSession sess = RequestHandlerThread.getSession();

		// A return target already stored in the session is kept rather than overwritten.
		if(sess.getAttribute("postLoginURL") == null){
			sess.setAttribute("postLoginURL", ""+req.getRequestURL());
		}

		throw new RedirectException(Security.getLoginURI());
	}

	@SuppressWarnings("unused")
	private String validateAuthCookie(String value) {

		if(Security.isDefaultUser()){
			throw new SecurityException("is default");
		} else {
			return Security.currentUser().getName();
		}
	}

	/**
	 * Each two characters become one byte in base 16, so "4142" gives {0x41, 0x42}; an odd length
	 * makes the last substring throw.
	 */
	public static byte[] fromHexString(String hex) {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		try{
			for (int i = 0; i < hex.length(); i+=2) {
				int b = Integer.parseInt(hex.substring(i, i+2), 16);
				bas.write(b);
			}
			return bas.toByteArray();
		}finally{
			try {
				bas.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
