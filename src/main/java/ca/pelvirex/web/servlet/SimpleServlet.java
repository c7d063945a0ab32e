/*
 * Handles each request in _doGet by logging it, handing it to an overridable handle method, and
 * turning any Throwable into a logged 500 response while the response is still uncommitted. A
 * subclass overrides either handle variant: the OutputStream one wraps the stream in a PrintWriter
 * and calls the PrintWriter one, whose default throws NotImplementedException. After the first
 * request handled without error, a ServletInitializedEvent goes to the MessageBus, and POST
 * requests are passed to doGet.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.throwable.NotImplementedException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SimpleServlet extends BasicServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(SimpleServlet.class);

	/**
	 * Set once a handle call returns normally, so the initialized event is posted only for the
	 * first such request.
	 */
	private boolean inited = false;

	@Override
	protected void _doGet(String url, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {

		// Taken before the try block so the finally clause can flush it on both the success and
		// the error path.
		ServletOutputStream out = resp.getOutputStream();
		try {
			log.info("Handling request to: " + req.getRequestURL());
			if (log.isDebugEnabled()) {
				@SuppressWarnings("unchecked")
				Enumeration<String> en = req.getHeaderNames();
				try {
					String msg = "";
					while (en.hasMoreElements()) {
						String headerName = en.nextElement();
						String curr = req.getHeader(headerName);
						msg += "\t" + headerName + "=" + curr + "\n";
					}
					log.debug("---  headers:\n" + msg);

				} catch (Throwable t) {
				}
			}

			handle(req, resp, out);
			if (!inited) {
				MessageBus.notify(this, new ServletInitializedEvent(this));
				inited = true;
			}
		} catch (Throwable t) {
			log.error("Error occured delivering: " + req.getRequestURL(), t);
			// A committed response has already sent its status, so the error code can only be set
			// before that point.
			if (!resp.isCommitted())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			out.flush();
			log.debug("Finished handling request to: " + req.getRequestURL());
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

	protected void handle(HttpServletRequest req, HttpServletResponse resp,
			OutputStream out) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
		handle(req, resp, writer);
		writer.flush();
	}

	protected void handle(HttpServletRequest req, HttpServletResponse resp,
			PrintWriter out) throws IOException {
		throw new NotImplementedException(
				"Override one of the handle() methods in "
						+ this.getClass().getName());
	}
}
