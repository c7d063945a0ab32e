/*
 * Runs one HTTP request on its own SecureThread and makes that request's objects reachable through
 * static getters that read from whichever thread is current. The constructor registers the
 * response, params, URL, an added-header map, an XSL-parameter map and, last, the session as
 * augments. Once the session is registered, addAugment writes to session attributes, and
 * _getAugment reads session attributes first and falls back to values held on the thread. run
 * delegates to SecureThread, keeps any Throwable in error, then notifies each registered finish
 * listener. Most static helpers cast or query the current thread, so they must be called from a
 * running request thread; isCurrent checks that.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.http.HttpServiceMethod;
import ca.pelvirex.web.QueryParams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class
  RequestHandlerThread
extends SecureThread
{
  /**
   * Augment keys used by the constructor and the static getters. Because _getAugment checks
   * session attributes before thread values, a session attribute stored under one of these names
   * would shadow the request's own value.
   */
  public static final String URL = "url";
  public static final String PARAMS = "params";
  public static final String SESSION = "session";
  public static final String RESPONSE = "response";
  public static final String HEADERS = "headers";
  /**
   * Session attribute holding the signed-in User; the constructor reads "user" to seed the
   * thread's user and _setUser writes it back, so a user carries over to later requests of the
   * same session.
   */
  public static final String SESSION_USER = "user";
  private static final String XSL_PARAMS = "xslParams";

  /**
   * Fired once from run when a request finishes, named after the thread; as an inner class, each
   * instance also holds the thread that created it.
   */
  public class OnRequestHandlerFinishEvent extends Event
  {
    public final RequestHandlerThread thread;
    public OnRequestHandlerFinishEvent(RequestHandlerThread requestHandlerThread)
    {
      super("finished: "+requestHandlerThread.getName());
      this.thread = requestHandlerThread;
    }
  }

  private static final Logger log =
    Logger.getLogger(RequestHandlerThread.class);
  /** The HTTP date form (in GMT), shared by every request thread: one format or parse at a time. */
  public static SimpleDateFormat FORMAT_LAST_MODIFIED = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
  {
    private static final long serialVersionUID = 1L;
    { setTimeZone(TimeZone.getTimeZone("GMT")); }
    // DateFormat.format(Date) and parse(String) route through these two overloads, so locking here
    // serializes every use of the shared formatter state.
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
    {
      return super.format(date, toAppendTo, pos);
    }
    public synchronized Date parse(String text, ParsePosition pos)
    {
      return super.parse(text, pos);
    }
  };



  /**
   * Static, so listeners apply to every RequestHandlerThread in the class loader; each is called
   * on the finishing request thread, in registration order.
   */
  private static List<Listener> onFinishListeners = new ArrayList<Listener>();
  public static void addOnFinishHandler(Listener listener)
  {
    onFinishListeners.add(listener);
  }

  private final HttpServletRequest request;
  /**the session of the request this instance originated from*/
  private final HttpSession session;
  /**the params of the request this instance originated from*/
  private final QueryParams params;
  /**the url of the request this instance originated from*/
  private final String url;
  /**the response of the request this instance originated from*/
  private final HttpServletResponse response;
  /**
   * Per-request maps exposed as the HEADERS and XSL_PARAMS augments; callers fill them through
   * addHeader, addLastModifiedHeader and addXSLParam.
   */
  private final Map<String, String> addedHeaders = new HashMap<String, String>();
  private final Map<String, Object> xslParams = new HashMap<String, Object>();

  /**
   * A place to cache things and pass them along in wrapper.
   * Only relevant to this thread, without side-effects (unlike augments).
   */
  private final Map<String, Object> cache = new HashMap<String, Object>();

  public RequestHandlerThread(
    Runnable requestHandler,
    HttpServletRequest request,
    HttpServletResponse response,
    QueryParams params,
    String url
  )
  throws IOException
  {
    // The user comes from the session's "user" attribute, so it is null on a new session;
    // getSession(true) creates the session if needed, and the second call below returns that same
    // session.
    super(
      (User) request.getSession(true).getAttribute("user"),
      requestHandler
    );

    this.session = request.getSession(true);
    this.params = params;
    this.url = url;
    this.request = request;
    this.response = response;

    // Order matters: while no SESSION augment exists, addAugment stores values on the thread. SESSION
    // comes last, so RESPONSE, PARAMS, URL, HEADERS and XSL_PARAMS stay with this request and are not
    // shared with other requests of the same session.
    this.addAugment(RESPONSE, response);
    this.addAugment(PARAMS, params);
    this.addAugment(URL, url);
    this.addAugment(HEADERS, addedHeaders);
    this.addAugment(XSL_PARAMS, xslParams);
    this.addAugment(SESSION, session);
  }

  public RequestHandlerThread(
    HttpServletRequest request,
    HttpServletResponse response,
    QueryParams params,
    String url
  )
  throws IOException
  {
    this(null,request,response,params,url);
  }

  /**
   * Reads the field directly rather than an augment; a ClassCastException follows if the current
   * thread is not a RequestHandlerThread.
   */
  public static HttpServletRequest getRequest()
  {
    return ((RequestHandlerThread) currentThread()).request;
  }

  public static HttpServletResponse getResponse()
  {
    return (HttpServletResponse) getAugment(RESPONSE);
  }

  /**
   * Wraps the checked IOException in a RuntimeException so callers such as
   * SecureHandler.doLoginRedirect need no throws clause.
   */
  public static OutputStream getResultStream()
  {
    try {
      return getResponse().getOutputStream();
    } catch (IOException e) {
      throw new RuntimeException("Unexpected error getting response",e);
    }
  }

  public static HttpSession getSession()
  {
    return (HttpSession) getAugment(SESSION);
  }

  public static QueryParams getParams()
  {
    return (QueryParams) getAugment(PARAMS);
  }

  public static String getURLString()
  {
    return (String) getAugment(URL);
  }

  /**
   * Returns null, after logging a warning, when the stored string is not a valid URL.
   */
  public static URL getURL()
  {
    try {
      return new URL(getURLString());
    } catch (MalformedURLException e) {
      log.warn("Error creating url from:"+getURLString(), e);
      return null;
    }
  }

  /**Fetches the session augment*/
  protected HttpSession
  _getSession()
  {
    // Reads the thread-held SESSION value directly, skipping the session-first lookup that
    // _getAugment performs.
    return (HttpSession) super._getAugment(SESSION);
  }

  /**
   * Caches for the duration of the request (not the remainder of the session)
   */
  public void cache(String name, Object obj)
  {
    this.cache.put(name, obj);
  }
  public Object fetchFromCache(String name)
  {
    return this.cache.get(name);
  }

  /*
  (non-Javadoc)
  @see ca.pelvirex.security.user.SecureThread#addAugment(java.lang.String, java.lang.Object)
  */
  public void addAugment(String name, Object obj)
  {
    // Until a SESSION augment exists, the value stays on this thread; after that it becomes a
    // session attribute and outlives the request.
    HttpSession sess = (HttpSession) super._getAugment(SESSION);
    if(sess == null) {
      super.addAugment(name, obj);
    } else {
      try {
      sess.setAttribute(name, obj);
      } catch (IllegalStateException e) {
        // setAttribute throws IllegalStateException on an invalidated session, so the request's
        // current session is fetched or created and installed as the new SESSION augment before
        // the value is stored there.
        sess = getRequest().getSession(true);
        super.addAugment(SESSION, sess);
        sess.setAttribute(name, obj);
      }
    }
  }

  /*
  (non-Javadoc)
  @see ca.pelvirex.security.user.SecureThread#_getAugment(java.lang.String)
  */
  protected
  Object
  _getAugment(
    String name
  )
  {
    // Lookup order: the session attribute first, then the value held on the thread; a null name
    // returns null.
    if(name == null) return null;
    Object val = null;
    HttpSession sess = (HttpSession) super._getAugment(SESSION);
    if(sess != null) {
      try {
        val = sess.getAttribute(name);
      } catch (IllegalStateException e) {
        // The invalidated session makes addAugment fail too, so its catch branch installs a fresh
        // session; val stays null and the thread-held value is returned.
        addAugment(SESSION, getRequest().getSession(true));
      }
    }
    if(val == null) val = super._getAugment(name);
    return val;
  }

  //OVERRIDES
  protected void
  _setUser(User user)
  {
    // Also saved in the session so the next request's constructor starts with this user.
    super._setUser(user);
    getSession().setAttribute(SESSION_USER, user);
  }

  public void
  startAndWait()
  {
    // Runs this thread and blocks the caller until it ends; if the caller is interrupted, the
    // stack trace is printed and it returns without waiting.
    start();
    try {
      this.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected void
  _logout()
  {
    super._logout();
    // Clearing "user" makes the next request's constructor start with a null user; "userStamp" is
    // the time SecureHandler records when it assigns a user.
    getSession().setAttribute("user", null);
    getSession().setAttribute("userStamp", null);
  }

  public void run()
  {
    //Preload variables
    HttpSession sess = getSession();
    HttpServletRequest req = getRequest();
    HttpServletResponse resp = getResponse();
    QueryParams params = getParams();
    try {
      // Any Throwable is kept in error instead of escaping the thread.
      super.run();
    } catch (Throwable t) {
      error = t;
    } finally {
      // The finally block notifies listeners whether the handler succeeded or failed; the event is
      // built only when at least one listener exists.
      if (!onFinishListeners.isEmpty())
      {
        RequestHandlerThread.OnRequestHandlerFinishEvent event = new RequestHandlerThread.OnRequestHandlerFinishEvent(this);
        for (Listener listener : onFinishListeners) {
          listener.onEvent(this, event);
        }
      }
    }
  }

  public static void setSessionMessage(String msg)
  {
    // "message" is a one-shot notice: takeSessionMessage reads it and removes it.
    getSession().setAttribute("message", msg);
  }
  public static void clearSessionMessage()
  {
    getSession().removeAttribute("message");
  }
  /*
   * -------------------
   * Cookie Support
   * -------------------
   * */

  public static void removeCookie(String cookieName)
  {
    // An empty value, root path and max age 0 tell the browser to delete the cookie; the path has
    // to match the one the cookie was set with.
    Cookie cookie = new Cookie(cookieName, "");
    cookie.setPath("/");
    cookie.setMaxAge(0);
    addCookie(cookie);
  }

  public static void addCookie(Cookie cookie) {
    ((RequestHandlerThread) currentThread())._addCookie(cookie);
  }

  public void _addCookie(Cookie cookie)
  {
    // Sends the cookie on this response and also appends it to the session's "addCookies" list,
    // which is created on first use, so the cookie stays recorded for the session after this
    // response.
    getResponse().addCookie(cookie);
    List<Cookie> toAdd = (List<Cookie>) _getSession().getAttribute("addCookies");
    if(toAdd == null)
    {
      toAdd = new ArrayList<Cookie>();
      _getSession().setAttribute("addCookies", toAdd);
    }
    toAdd.add(cookie);
  }

  /*
   * -------------------
   * End Cookie Support
   * -------------------
   * */
  public static void logout()
  {
    // The user is swapped before the session is invalidated. Invalidating first makes
    // getSession(true) create a new session instead of returning the old one, and augment
    // registers it for the rest of this request.
    setUser(Security.getDefaultUser());
    HttpSession sess = getSession();
    //Dont allow this to be stored again!
    sess.invalidate();
    augment(SESSION, getRequest().getSession(true));
  }

  public static boolean isServiceClientConnect()
  {
    // True when the User-Agent contains the fully qualified name of HttpServiceMethod,
    // ca.pelvirex.service.http.HttpServiceMethod.
    String ua = getRequest().getHeader("User-Agent");
    return ua != null && ua.contains(HttpServiceMethod.class.getName());
  }

  /**
   * Removes the keys even after this thread terminates
   */
  protected void _forget(String ...keys)
  {
    // Removes the keys from the session as well as from the thread, so values stored after the
    // SESSION augment was set are also gone for later requests.
    HttpSession sess = getSession();
    if(sess != null)
    {
      for (String key : keys) sess.removeAttribute(key);
    }
    super._forget(keys);
  }

  public static synchronized Cookie getCookie(String name)
  {
    // Returns the first request cookie whose name matches exactly, or null when none matches or
    // the request sent no cookies.
    Cookie[] cookies = getRequest().getCookies();
    if (cookies != null) {
      for (int i=0; i < cookies.length; i++) {
        Cookie curr = cookies[i];
        if (curr.getName().equals(name)) {
          return curr;
        }
      }
    }
    return null;
  }

  /**
   * A generation technique for spanning
   */
  public static int manageSpanning(String spanType, int spanning)
  {
    // Outside a request thread, the argument is returned unchanged. Example with spanType "list":
    // with no "list_spanning" in the session, the user's WebUserModule supplies a value, -1
    // becomes 100, and that is cached and returned. If the session holds 50 and 20 is passed, 20
    // is saved to the module, cached and returned. An equal value changes nothing.
    if(isCurrent())
    {
      User u = getUser();
      HttpSession sess = getSession();
      Integer sspanning = (Integer) sess.getAttribute(spanType+"_spanning");
      if(sspanning == null)
      {
        WebUserModule m = (WebUserModule)u.getModuleByClass(WebUserModule.class);
        spanning = m.getSpanning(spanType, spanning);
        if(spanning == -1) spanning = 100;
        sess.setAttribute(spanType+"_spanning", spanning);
      } else if(sspanning.intValue() != spanning) {
        WebUserModule m = (WebUserModule)u.getModuleByClass(WebUserModule.class);
        m.setSpanning(spanType, spanning);
        m.store();
        sess.setAttribute(spanType+"_spanning", spanning);
      }
    }
    return spanning;
  }

  public static boolean isCurrent()
  {
    // True when ReflectionCache reports that the current thread's class is or eventually extends
    // RequestHandlerThread; manageSpanning checks this before touching the session.
    return ReflectionCache
          .getCache(Thread.currentThread().getClass())
          .eventuallyExtends(RequestHandlerThread.class);
  }

  public static Object getSessionAttributeAssert(String attrName)
  {
    // Throws a RuntimeException naming the attribute when it is absent; takeSessionAttributeAssert
    // also removes it after a successful read.
    Object attrVal = getSession().getAttribute(attrName);
    if(attrVal == null)
      throw new RuntimeException("Expected session attribute: "+attrName);
    return attrVal;
  }

  public static Object takeSessionAttributeAssert(String attrName)
  {
    Object val = getSessionAttributeAssert(attrName);
    getSession().removeAttribute(attrName);
    return val;
  }

  public static String takeSessionMessage()
  {
    String msg = (String) getSession().getAttribute("message");
    if(msg != null) getSession().removeAttribute("message");
    return msg;
  }

  public static Map<String, String> getAddedHeaders()
  {
    return (Map<String, String>) getAugment(RequestHandlerThread.HEADERS);
  }

  public static void addLastModifiedHeader(Date lastModified)
  {
    // A null date adds nothing. Both headers get the same GMT HTTP-date text, with the ETag
    // wrapped in double quotes; put replaces any earlier values under these names.
    if(lastModified == null) return;
    Map<String, String> hdrs = getAddedHeaders();
    hdrs.put("Last-Modified", FORMAT_LAST_MODIFIED.format(lastModified));
    hdrs.put("ETag", '"'+FORMAT_LAST_MODIFIED.format(lastModified)+'"');
  }

  public static void addHeader(String name, String value)
  {
    // A later call with the same name replaces the earlier value, unlike addResponseHeader, which
    // adds straight to the response.
    getAddedHeaders().put(name, value);
  }

  public static Map<String, Object> getXSLParams()
  {
    return (Map<String, Object>) getAugment(XSL_PARAMS);
  }

  public static void addXSLParam(String name, Object value)
  {
    Map<String, Object> m = getXSLParams();
    // Silently ignored when no XSL_PARAMS map is found.
    if(m != null) m.put(name,value);
  }

  public static List<AcceptedLanguage>
  getAcceptedLanguages()
  {
    return _getAcceptedLanguages();
  }

  private static List<AcceptedLanguage>
  _getAcceptedLanguages()
  {
    return AcceptedLanguage.get();
  }

  public static
  boolean isIE()
  {
    // Case-insensitive substring checks of the User-Agent; a missing header gives false.
    String ua = getRequest().getHeader("User-Agent");
    return (ua != null && ua.toUpperCase().contains("MSIE"));
  }

  public static
  boolean isChrome()
  {
    String ua = getRequest().getHeader("User-Agent");
    return (ua != null && ua.toUpperCase().contains("CHROME"));
  }

  public static void addResponseHeader(String name,String val)
  {
    getResponse().addHeader(name, val);
  }
}
