package ca.pelvirex.web.security.service;

import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.SecurityEventHandler;
import ca.pelvirex.web.servlet.Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A security error handler that redirects anonymous users to the login page
 * (anonymous service clients are asked for Basic credentials) and rethrows the error for logged in users.
 *
 */
public class RedirectSecurityErrorHandler implements SecurityEventHandler {

    public void handleException(HttpServletRequest request, HttpServletResponse response, SecurityException e) {
        String ua = request.getHeader("User-Agent");
        if (Security.isDefaultUser() && e instanceof PermissionDeniedException && request.getRequestURI().startsWith("/svc/")
                && (ua == null || !ua.toUpperCase().contains("MOZILLA"))) {
            // A service client (HttpServiceMethod, HTTPClient) is asked for its HTTP Basic
            // credentials, which JettyUserRealm checks; it keeps them under the realm "".
            response.setHeader("WWW-Authenticate", "Basic realm=\"\"");
            reply(response, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        } else if (Security.isDefaultUser()) {
            // Anonymous users see a fixed prompt for denials and the exception's own message
            // otherwise.
            if (e instanceof PermissionDeniedException) {
                RequestHandlerThread.setSessionMessage("Access denied. Please log in.");
            } else {
                RequestHandlerThread.setSessionMessage(e.getMessage());
            }
            HttpSession sess = RequestHandlerThread.getSession();
            // The requested URL is remembered so that confirm can send the user back there after
            // login.
            sess.setAttribute("postLoginURL", RequestHandlerThread.getURLString());
            Servlet.sendRedirect(response, Security.getLoginURI());
        } else {
            RequestHandlerThread.setSessionMessage(e.getMessage());
            // A logged-in user gets the message, and the exception propagates unchanged.
            throw e;
        }
    }

    private static void reply(HttpServletResponse response, int code, String message) {
        try {
            Servlet.setStatus(response, code);
            response.setContentType("text/plain");
            response.getOutputStream().write(String.valueOf(message).getBytes("UTF-8"));
        } catch (Exception ee) {
            // the reply was already sent
        }
    }
}
