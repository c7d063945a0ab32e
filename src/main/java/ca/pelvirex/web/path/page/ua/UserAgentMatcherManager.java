/*
 * Builds, on first use, one static ordered list of user-agent matchers: the five default classes
 * come first, followed by the registered implementations sorted by their Position value and then
 * by class name. Each class is instantiated once. Matching runs every matcher against a user-agent
 * string and returns the type names of all that accept it, or "others" when none does. The
 * no-argument match reads the User-Agent header of the current request thread. The list is built
 * once and is then reused by every later call.
 */
package ca.pelvirex.web.path.page.ua;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class UserAgentMatcherManager
{
  /**
   * Matcher instances in match order; null until the first getMatchers call builds it.
   */
  private static List<UserAgentMatcher> matchers;
  /**
   * Classes already instantiated. addMatcher uses this list so that a default class which is also
   * registered is added only once, at its default position.
   */
  private static List<Class<? extends UserAgentMatcher>> matcherClasses;
  private static Logger log = Logger.getLogger(UserAgentMatcherManager.class);

  /**
   * These will always take precedence over discovered ones
   */
  public static final Class<?>[] DEFAULT_MATCHERS_IN_ORDER =
   {
    FirefoxUserAgentMatcher.class, IPodUserAgentMatcher.class, IE5UserAgentMatcher.class,
    IE6UserAgentMatcher.class, IEUserAgentMatcher.class
   };
  /**
   * Sole result when nothing matches or there is no user-agent string.
   */
  public static final String DEFAULT_USER_AGENT_TYPE = "others";

  /**
   * Will always show 8 before 16 as well as 9. The DEFAULT_MATCHERS_IN_ORDER will
   * always show up first.
   */
  public static List<UserAgentMatcher> getMatchers()
  {
    // The lists are built only once; later calls return the same list instance.
    if (matchers == null)
    {
      matchers = new ArrayList<UserAgentMatcher>();
      matcherClasses = new ArrayList<Class<? extends UserAgentMatcher>>();
      //add the matchers we always want first
      for (int i = 0; i < DEFAULT_MATCHERS_IN_ORDER.length; i++)
      {
        addMatcher((Class<UserAgentMatcher>) DEFAULT_MATCHERS_IN_ORDER[i]);
      }
      // Registered implementations may include the defaults again; the duplicate check in
      // addMatcher skips those.
      List<Class<UserAgentMatcher>> uaClasses = ResourceValue.loadRegisteredClasses(UserAgentMatcher.class);
      if (uaClasses != null)
      {
        // keys are zero-padded positions, so sorted order is position order
        Map<String, Class<? extends UserAgentMatcher>> matchersByPosition =
         new TreeMap<String, Class<? extends UserAgentMatcher>>();
        for (Class<?> uaClass : uaClasses)
        {
          // Abstract classes, and interfaces (which are abstract by modifier), are skipped because
          // they can't be instantiated.
          if (!Modifier.isAbstract(uaClass.getModifiers()) && !Modifier.isAbstract(uaClass.getModifiers()))
          {
            // Classes without a Position annotation sort at position 50.
            int position = 50;
            if (uaClass.isAnnotationPresent(Position.class))
            {
              position = uaClass.getAnnotation(Position.class).value();
            }

            // Positions padded to three digits make string order match numeric order: 8 and 16
            // become "008" and "016", so 8 sorts first. The class name after the colon breaks ties
            // and keeps the keys of equal positions distinct.
            String key =
             TextUtil.pad("" + position, 3, "0", false, true) + ":" + uaClass.getName();

            matchersByPosition.put(key, (Class<? extends UserAgentMatcher>) uaClass);
          }
        }
        // TreeMap iterates its keys in ascending order, so matchers are appended from the lowest
        // position to the highest.
        for (String key : matchersByPosition.keySet())
        {
          addMatcher(matchersByPosition.get(key));
        }
      }
      String matcherStr = "";
      for (UserAgentMatcher matcher : matchers)
      {
        if (matcherStr.length() > 0)
        {
          matcherStr += "\n";
        }
        // The right-hand side reads matcherStr before it is extended, so only the first entry gets
        // a "*", e.g. "\tfirefox:...FirefoxUserAgentMatcher*".
        matcherStr +=
         "\t" + matcher.getTypeName() + ":" + matcher.getClass().getName() + (matcherStr.length() == 0 ? "*" : "");
      }
      // The default type is listed last because match falls back to it only when no matcher
      // accepted the string.
      log.info("User Agent Matchers in order:\n" + matcherStr + "\n\t" + DEFAULT_USER_AGENT_TYPE + " (default)");
    }
    return matchers;
  }

  private static void addMatcher(Class<? extends UserAgentMatcher> uaClass)
  {
    try
    {
      if (!matcherClasses.contains(uaClass))
      {
        // Needs an accessible no-argument constructor. On failure the class is logged and left
        // out, and it isn't recorded, so it could be tried again.
        UserAgentMatcher matcher = uaClass.newInstance();
        matchers.add(matcher);
        matcherClasses.add(uaClass);
      }
    }
    catch (Exception e)
    {
      log.error("Error loading UserAgentMatcher: " + uaClass.getName(), e);
    }
  }

  /**
   * Every matcher is tried, not just the first. With the defaults alone, "Mozilla/4.0 (compatible;
   * MSIE 6.0)" yields ["ie6", "ie"] in list order.
   */
  public static List<String> match(String ua)
  {
    List<String> uas = new ArrayList<String>();
    if (log.isDebugEnabled())
    {
      log.debug("user-agent: " + ua);
    }
    // A null user-agent skips matching, so the result is just the default type.
    if (ua != null)
    {
      for (UserAgentMatcher matcher : getMatchers())
      {
        if (matcher.matches(ua))
        {
          if (log.isDebugEnabled())
          {
            log.debug("Matched: " + matcher.getTypeName());
          }
          uas.add(matcher.getTypeName());
        }
      }
    }
    // The result is never empty.
    if (uas.isEmpty())
    {
      uas.add(DEFAULT_USER_AGENT_TYPE);
    }
    return uas;
  }

  public static List<String> match()
  {
    try
    {
      // Only ClassCastException is caught; any other exception raised while reading the request
      // propagates to the caller.
      String ua = RequestHandlerThread.getRequest().getHeader("User-Agent");
      return match(ua);
    }
    catch (ClassCastException e)
    {
      // Off a request thread there is no request: only the default type is returned.
      List<String> results = new ArrayList<String>();
      results.add(DEFAULT_USER_AGENT_TYPE);
      return results;
    }

  }

  /**
   * Gets all the user agent types that match the current user
   */
  public static List<String> getUserAgentTypes()
  {
    // Same as match(): all matching type names for the current request, or the default.
    return match();
  }
}
