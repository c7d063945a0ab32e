package xsl.matcher;

import ca.pelvirex.web.servlet.RequestHandlerThread;

import xsl.Matcher;

/**
 * Matches when the current request comes from Internet Explorer; false outside a request.
 */
public class IEMatcher extends Matcher {

	@Override
	public boolean matches() {
		return RequestHandlerThread.isCurrent() && RequestHandlerThread.isIE();
	}
}
