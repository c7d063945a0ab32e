/*
 * Templated email that adds web-request parameters to the template: when built on a thread that is
 * handling a request, baseURL and requestURL are derived from the request URL; otherwise the
 * parameter map stays empty.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TemplatedWebEMail extends TemplatedEMail {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger
			.getLogger(TemplatedWebEMail.class);

	public TemplatedWebEMail(Object context, String template) {
		super(context, template, createParameters());
	}

	private static Map<String, Object> createParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			URL reqURL = RequestHandlerThread.getURL();
			if (reqURL != null) {
				String base = new URL(reqURL, "/").toString();
				while (base.endsWith("/"))
					base = base.substring(0, base.length() - 1);
				params.put("baseURL", base);
				// requestURL is also resolved against "/", so it keeps the trailing slash that
				// baseURL drops.
				params.put("requestURL",
						new URL(RequestHandlerThread.getURL(), "/").toString());
			}
		} catch (IllegalThreadStateException e) {
			// Ignore - not executing in web context.
		} catch (MalformedURLException e) {
			log.warn("Unexpected", e);
		}
		return params;
	}

}
