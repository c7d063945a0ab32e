/*
 * Runs the matches test of a Matcher subclass named by its fully qualified class name. The first
 * use of a name creates an instance through the no-arg constructor; later calls reuse that cached
 * instance.
 */
package xsl;

import java.util.HashMap;
import java.util.Map;

public abstract class Matcher {

    private static Map<String,Matcher> matcherByClassName = new HashMap<>();

    /** Override me */
    public abstract boolean matches();

    public static boolean matchUsing(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Matcher m = matcherByClassName.get(className);
        if(m == null) {
           m = (Matcher)Class.forName(className).newInstance();
           matcherByClassName.put(className, m);
        }
        return m.matches();
    }
}
