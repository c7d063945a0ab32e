/*
 * Gives XSL templates string access to the current HTTP session: reading an attribute, testing for
 * it, and removing it while returning its old value. A missing session or attribute reads as an
 * empty string or false, never null.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.web.QueryParams;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class XSLUtil {
    private static final Logger log = Logger.getLogger(XSLUtil.class);
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final QueryParams params;
    private HttpSession session;

    public XSLUtil(final HttpServletRequest request, final HttpServletResponse response, final QueryParams params) {
        this.request = request;
        try {
            // Passing true creates a session if none exists; any failure is logged and leaves
            // session null, which every method treats as having no attributes.
            session = request.getSession(true);
        }
        catch (Throwable t) {
            log.warn("Error getting session, ignoring", t);
        }
        this.response = response;
        this.params = params;
    }

    public String get(String name) {
        Object attr = null;
        if (session != null) {
            attr = session.getAttribute(name);
        }
        if (attr == null) {
            return "";
        }
        // Non-string values are turned into text through string concatenation.
        return "" + attr;
    }

    public boolean has(String name) {
        if (session == null) {
            return false;
        }
        return session.getAttribute(name) != null;
    }

    /**
     * Both this and take only delegate to remove.
     */
    public String removeFromSession(String name) {
        return remove(name);
    }

    public String take(String name) {
        return remove(name);
    }

    /** Removes the session attribute, returning value or empty string if not set. */
    public String remove(String name) {
        Object attr = null;
        if (session != null) {
            attr = session.getAttribute(name);
            session.removeAttribute(name);
        }
        if (attr == null) {
            return "";
        }
        return "" + attr;
    }

}
