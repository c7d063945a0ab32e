/*
 * Servlet whose only specialisation is createHandler, which returns a new
 * HttpServiceRequestHandler bound to this servlet on each call.
 */
package ca.pelvirex.service.http;

import ca.pelvirex.web.servlet.HandlerServlet;
import ca.pelvirex.web.servlet.RequestHandler;

/**
 * Servlet providing HTTP access to registered services.
 * 
 */
public class HttpServiceProviderServlet extends HandlerServlet {
	
  private static final long serialVersionUID = 1L;

	@Override
  protected RequestHandler createHandler() {
	  return new HttpServiceRequestHandler(this);
  }
}
