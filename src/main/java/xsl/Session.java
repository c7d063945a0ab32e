/*
 * Static helpers that read the HttpSession of the current request thread. A null attribute is
 * treated as absent, and values come back as text through string concatenation. remove returns the
 * removed value as text, or null when nothing was set.
 */
package xsl;

import ca.pelvirex.web.servlet.RequestHandlerThread;

import javax.servlet.http.HttpSession;

public class Session {

    public static boolean hasAttribute(String name) {
        HttpSession sess = RequestHandlerThread.getSession();
        Object val = sess.getAttribute(name);
        return  val != null;
    }

    public static String getAttribute(String name, String defaultVal) {
        HttpSession sess = RequestHandlerThread.getSession();
        Object val = sess.getAttribute(name);
        if(val == null) {
            return defaultVal;
        }
        return "" + val;
    }

    public static String remove(String name) {
        HttpSession sess = RequestHandlerThread.getSession();
        Object val = sess.getAttribute(name);
        if(val == null) {
            return null;
        }
        sess.removeAttribute(name);
        return "" + val;
    }

}
