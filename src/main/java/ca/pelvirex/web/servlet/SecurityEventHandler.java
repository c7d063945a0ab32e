/*
 * Contract for handling a request's SecurityException; SecureHandler uses the first registered
 * implementation.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.annotations.Register;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Register
public interface SecurityEventHandler {
  void handleException(HttpServletRequest request,
			               HttpServletResponse response, SecurityException e);
}
