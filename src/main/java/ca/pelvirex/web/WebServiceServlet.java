/*
 * Servlet whose handler factory returns a new WebServiceRequestHandler on each call; its static
 * block installs the XSL resolver when the class loads, before any handler exists.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.web.servlet.HandlerServlet;
import ca.pelvirex.web.servlet.RequestHandler;
import ca.pelvirex.xml.xsl.XSL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class WebServiceServlet extends HandlerServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log;

	static {
		XSL.setURIResolver(new WebResolver());
		log = LogManager.getLogger(WebServiceServlet.class);
	}

	@Override
	protected RequestHandler createHandler() {
		return new WebServiceRequestHandler(this);
	}

	/**
	 * Only delegates to the parent servlet's init.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

}
