/*
 * Command-line check of cookie sign-on against a running server: it logs in through the security
 * web service with the given user and password, takes the SSOAuth pair from the Set-Cookie header,
 * then sends that pair as a Cookie header to fetch the admin user. It prints each response and a
 * PASSED or FAILED line, and exits with 0 only when both steps succeed; every failure exits with
 * -1.
 */
package ca.pelvirex.web.security.authorize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SSOCookieFetcher {
	
	public static void main(String[] args) {
		
		// The URL base, user and password are all required.
		if(args.length < 3){
			System.out.println("Usage: java -jar pelvirex-sso-cookie.jar [http[s]://host:port] [user] [pass]");
			System.exit(-1);
		}
		try {
			String urlBase = args[0];
			String user = args[1];
			String pass = args[2];
			
			//First login
			HttpURLConnection.setFollowRedirects(false);
			// Redirects were turned off just above for connections opened later, so the Set-Cookie
			// header is read from the login response itself; the credentials are URL-encoded into
			// the query string.
			URL url = new URL(urlBase+"/svc/ca.pelvirex.web.security.SecurityWebService?exec=login(String,String)&userName="+URLEncoder.encode(user, "UTF-8")+"&password="+URLEncoder.encode(pass, "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			System.out.println("Hitting: " + url);
			String body = readResponse(conn);
			System.out.println(body);
			
			// Only codes of 400 and above fail here; a redirect status passes, since redirects are
			// not followed.
			if(conn.getResponseCode() >= 400){
				System.err.println("FAILED: unexpected response from: "+url+" ("+conn.getResponseCode()+")");
				System.exit(-1);
			}
			
			String ssoAuth = null;
			
			// HttpURLConnection.getHeaderField returns only the last value when a header is
			// repeated.
			String cookie = conn.getHeaderField("Set-Cookie");
			if(cookie != null){
				// The last segment starting with "SSOAuth" is kept: "SSOAuth=bob:abc==; Path=/"
				// yields "SSOAuth=bob:abc==". Attribute segments start with a space, so they never
				// match.
				String[] split = cookie.split(";");
				for(String curr : split){
					if(curr.startsWith("SSOAuth")){
						ssoAuth = curr;
					}
				}
			}

			
			if(ssoAuth == null){
				System.err.println("FAILED: Set-Cookie not found in response");
				System.exit(-1);
			}
			
			
			System.out.println("PASSED: Successfully logged in as "+user+" and was given a cookie.\n");
			
			//Ensure we can use it
			url = new URL(urlBase+"/svc/ca.pelvirex.web.security.SecurityWebService?exec=getUser(String)&userName=admin");
			conn = (HttpURLConnection) url.openConnection();
			//Cookie: SSOAuth
			conn.addRequestProperty("Cookie", ssoAuth);
			
			System.out.println("Hitting: " + url+"\nusing Cookie: "+ssoAuth);
			body = readResponse(conn);
			System.out.println(body);
			
			// A 403 means the login worked but the user lacks permission to fetch users; any other
			// result needs a 200 whose body contains the admin name element.
			if(conn.getResponseCode() == 403){
				System.err.println("FAILED: The user: "+user+" is not able to fetch user information.");
				System.err.println("Ensure "+user+" has the ca.pelvirex.web.security.SecurityWebService.getUser permission or use the 'admin' user.");
				System.exit(-1);
			}else if(conn.getResponseCode() != 200 || !body.contains("<name>admin</name>")){
				System.err.println("FAILED: unexpected code: "+conn.getResponseCode()+" or no user information");
				System.exit(-1);
			}
			System.out.println("PASSED: Able to fetch user information!");
			
			
			System.out.println("Everything looks good and you should be able to get user information from this ip using");
			System.out.println(  "Cookie: "+ssoAuth);
			System.exit(0);
		}catch(IOException e){
			// After an I/O error the stack trace is printed and control falls through to the exit
			// with -1.
			e.printStackTrace();
		}
		System.exit(-1);
	}
	
	/**
	 * Header lines come first: the status line has a null key and is printed without a name, and
	 * repeated values are joined with ", ". The body follows; when getInputStream throws, as it
	 * does for error statuses, the error stream is read instead.
	 */
	private static String readResponse(HttpURLConnection conn) throws IOException {

		String msg = "";

		Map<String, List<String>> hdrs = conn.getHeaderFields();
		Set<String> hdrKeys = hdrs.keySet();
		for (String hdr : hdrKeys) {
			List<String> vals = hdrs.get(hdr);
			String val = "";
			for(int i=0;i<vals.size();i++){
				if(i>0) val += ", ";
				val += vals.get(i);
			}
			msg += (hdr != null ? hdr + ": " : "") + val + "\n";
		}

		BufferedReader in = null;
		try{
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		}catch(IOException e){
			System.err.println(e.getMessage()+":  Reading error stream.");
			in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
		}
		String inStr = "";
		String currStr = in.readLine();
		while (currStr != null) {
			inStr += currStr+"\n";
			currStr = in.readLine();
		}
		in.close();
		msg += "\n" + inStr;
		return msg;
	}
}
