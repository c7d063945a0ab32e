/*
 * Settles which User a request runs as before the handler body executes, and routes
 * SecurityExceptions from the run to a registered SecurityEventHandler. beforeRun reloads a named
 * session user; otherwise it tries Security.authorize, then the container's user principal, then
 * the administrator or default user, and hands the result to the thread. With no registered
 * handler, the exception is logged and rethrown. The static doLoginRedirect helpers write a small
 * HTML page that sends the browser to the login URI.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.WebException;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

public abstract class
  SecureHandler
extends RequestHandler
{
  private static final String SESSION_INITIALIZING = "_web_initializing";

  private static final Logger log =
    Logger.getLogger(SecureHandler.class);

  public static final String COOKIE_USER_INFO = "userInfo";

  /**
   * Static, so once setIsSingleUserApplication runs, every SecureHandler in the class loader falls
   * back to the administrator user instead of the default user; nothing here resets it.
   */
  private static boolean isSingleUserApplication = false;

  /**
   * Resolved lazily by handleSecurityException; the flag records that the lookup ran even when it
   * found nothing, so it is not repeated for this instance.
   */
  private transient SecurityEventHandler errHandler;
  private transient boolean errHandlerResolved = false;

  public SecureHandler(HandlerServlet servlet)
  {
    super(servlet);
  }

  static
  void
  setIsSingleUserApplication()
  {
    isSingleUserApplication = true;
  }

  protected boolean
  beforeRun(RequestHandlerThread thread)
  throws WebException, FileNotFoundException
  {
    // A false from the superclass returns at once, without resolving a user.
    if(!super.beforeRun(thread))
      return false;

    //Fetch or instantiate the user
    if(log.isDebugEnabled())
    {
      request.getSession(true);
      Enumeration<String> en = request.getHeaderNames();
      String msg = "Headers:\n";
      while (en.hasMoreElements()) {
        String n = en.nextElement();
        msg += "\t"
          +n + ":"
          +request.getHeader(n)+"\n"
        ;
      }
      log.debug(msg);
    }
    User user = (User)session.getAttribute("user");
    // A named non-anonymous user is reloaded through Security.getUser by name, so the session copy
    // is replaced with the current record on each request.
    if(user != null && !user.getName().equals("anonymous"))
    {
      user = Security.getUser(user.getName());
      session.setAttribute("user", user);
    } else {
      // No usable session user: the fallbacks run in order and the first non-null result wins; the
      // chosen user and the time of the choice are then stored.
      user = Security.authorize();
      // HTTP Basic credentials, checked by the server's user realm
      if(user == null && request.getUserPrincipal() != null)
        user = Security.getUser(request.getUserPrincipal().getName());
      if(user == null)
       if(isSingleUserApplication)
        user = Security.getAdministratorUser();
       else
        user = Security.getDefaultUser();

      session.setAttribute("user", user);
      session.setAttribute("userStamp", new Date());
    }

    // _setUser also writes the user into the session's "user" attribute.
    thread._setUser(user);
    return true;
  }

  /* (non-Javadoc)
  * @see ca.pelvirex.web.servlet.RequestHandler#dirtyRun()
  */
  public void dirtyRun() throws Throwable
  {
    try {
      super.dirtyRun();
    } catch(SecurityException e) {
      // handleSecurityException rethrows the exception when no handler is registered.
      handleSecurityException(e);
    }
  }

  /* (non-Javadoc)
  * @see ca.pelvirex.web.servlet.RequestHandler#startRun()
  */
  protected void startRun() throws Exception
  {
    try {
      super.startRun();
    } catch(SecurityException e) {
      try {
        handleSecurityException(e);
      } catch(SecurityException rethrown) {
        // Answered here, while the output is open, so dirtyRun does not handle it again.
        handleError(rethrown);
      }
    }
  }
  private
  void handleSecurityException(SecurityException e)
  {
    // Only the first registered SecurityEventHandler is used.
    if(!errHandlerResolved) {
      List<SecurityEventHandler> errHandlers = ResourceValue.loadRegisteredInstances(SecurityEventHandler.class);
      if(!errHandlers.isEmpty()) {
        errHandler = errHandlers.get(0);
        log.info("Using error handler: "+errHandler);
      }
      errHandlerResolved = true;
    }
    log.warn("Security exception", e);
    if(errHandler != null) {
      errHandler.handleException(request, response, e);
    } else {
      log.warn("A security error occured, pelvirex-web-security.jar is not on the classpath, so error was not handled.");
      throw e;
    }
  }

  public
  static void
  doLoginRedirect(SecurityException e,OutputStream out)
  {
    // OutputStreamWriter uses the platform default charset; the PrintWriter buffers, so the flush
    // in the other overload is what pushes the page out.
    PrintWriter redirOut = new PrintWriter(new OutputStreamWriter(out));
    doLoginRedirect(e, redirOut);
  }

  public
  static void
  doLoginRedirect(SecurityException e,PrintWriter out)
  {
    String loginURL = Security.getLoginURI();
    // With a login URI, the page redirects by script on load and also shows a link; with none, it
    // prints Permission Denied.
    if(loginURL != null)
    {
      log.warn
        ("SecurityException delivering page: "
        +e.getMessage()+". Redirecting to "+loginURL
        , e
        );
      out.println("<html><body onLoad=\""
        +"document.location.href='"+loginURL+"'\">"
        +"Please <a href=\""+loginURL
        +"\">login</a>."
        +"</body></html>"
      );
    } else {
      out.println("<html><body>Permission Denied</body></html>");
      log.warn("Permission denied and no login page available");
    }
    out.flush();
  }

  public
  void removeLoginCookie()
  {
    // Expires the userInfo cookie by sending it back with max age 0; nothing is sent when the
    // request had no such cookie.
    Cookie userCookie = params.getCookie(COOKIE_USER_INFO);
    if(userCookie != null)
    {
      userCookie.setValue(null);
      userCookie.setMaxAge(0);
      response.addCookie( userCookie );
    }
  }

  public
  static void
  doLoginRedirect(SecurityException e)
  {
    // Writes to the current request thread's response stream, so it must run inside a
    // RequestHandlerThread.
    doLoginRedirect
      ( e
      , RequestHandlerThread.getResultStream()
      );
  }
}
