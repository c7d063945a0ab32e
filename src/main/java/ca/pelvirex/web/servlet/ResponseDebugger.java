/*
 * Implements HttpServletResponse by forwarding every call to the wrapped response, and adds
 * behavior only to the two setStatus overloads. The first status set records its code and stack
 * trace. Each later set logs a warning showing the new code with its stack and the first code with
 * its stack, and is still forwarded. Unlike ResponseCodeDebugger, nothing here depends on the
 * container throwing, so repeated sets are reported even when they succeed.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.util.StackUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ResponseDebugger implements HttpServletResponse
{
  private static final Logger log = Logger.getLogger(ResponseDebugger.class);

  /**
   * Record of the first setStatus call only; written once per instance and not cleared by reset()
   * or anything else here.
   */
  private boolean firstSet=false;
  private String firstStack;
  private int firstCode;

  /**
   * All output, headers and response state live in this object; the debugger keeps none of its own
   * apart from the first-status record.
   */
  private final HttpServletResponse wrapped;

  public ResponseDebugger(HttpServletResponse wrapped)
  {
    this.wrapped = wrapped;
  }

  public void flushBuffer()throws IOException
  {
    wrapped.flushBuffer();

  }

  public int getBufferSize()
  {
    return wrapped.getBufferSize();
  }

  public String getCharacterEncoding()
  {
    return wrapped.getCharacterEncoding();
  }

  public String getContentType()
  {
    return wrapped.getContentType();
  }

  public Locale getLocale()
  {
    return wrapped.getLocale();
  }

  public ServletOutputStream getOutputStream()throws IOException
  {
    return wrapped.getOutputStream();
  }

  public PrintWriter getWriter()throws IOException
  {
    return wrapped.getWriter();
  }

  public boolean isCommitted()
  {
    return wrapped.isCommitted();
  }

  public void reset()
  {
    wrapped.reset();
  }

  public void resetBuffer()
  {
    wrapped.resetBuffer();
  }

  public void setBufferSize(int size)
  {
    wrapped.setBufferSize(size);
  }

  public void setCharacterEncoding(String encoding)
  {
    wrapped.setCharacterEncoding(encoding);
  }

  public void setContentLength(int length)
  {
    wrapped.setContentLength(length);
  }

  public void setContentType(String type)
  {
    wrapped.setContentType(type);
  }

  public void setLocale(Locale locale)
  {
    wrapped.setLocale(locale);
  }

  public void addCookie(Cookie cookie)
  {
    wrapped.addCookie(cookie);
  }

  public void addDateHeader(String name, long value)
  {
    wrapped.addDateHeader(name, value);
  }

  public void addHeader(String name, String value)
  {
    wrapped.addHeader(name, value);
  }

  public void addIntHeader(String name, int value)
  {
    wrapped.addIntHeader(name, value);
  }

  public boolean containsHeader(String name)
  {
    return wrapped.containsHeader(name);
  }

  public String encodeRedirectURL(String url)
  {
    return wrapped.encodeRedirectURL(url);
  }

  public String encodeRedirectUrl(String url)
  {
    return wrapped.encodeRedirectUrl(url);
  }

  public String encodeURL(String url)
  {
    return wrapped.encodeURL(url);
  }

  public String encodeUrl(String url)
  {
    return wrapped.encodeUrl(url);
  }

  public void sendError(int sc)throws IOException
  {
    wrapped.sendError(sc);
  }

  public void sendError(int sc, String msg)throws IOException
  {
    wrapped.sendError(sc, msg);
  }

  public void sendRedirect(String location)throws IOException
  {
    wrapped.sendRedirect(location);
  }

  public void setDateHeader(String name, long value)
  {
    wrapped.setDateHeader(name, value);
  }

  public void setHeader(String name, String value)
  {
    wrapped.setHeader(name, value);
  }

  public void setIntHeader(String name, int value)
  {
    wrapped.setIntHeader(name, value);
  }

  public void setStatus(int code)
  {
    // Example: setStatus(200) then setStatus(404) records 200 with its trace; the second call logs
    // 404 with the current trace against 200 and the first trace, and both codes reach the wrapped
    // response.
    if(firstSet)
      log
      .warn
        ("The code was being set "
        +"to: "+code
        +" from: \n"+StackUtil.getStackTrace()
        +"\nBut was already set to: "+firstCode+" from:\n"+firstStack
        );
    else {
      firstSet = true;
      firstStack = StackUtil.getStackTrace();
      firstCode = code;
    }
    wrapped.setStatus(code);
  }

  public void setStatus(int code, String reason)
  {
    // Shares the first-status record with setStatus(int), so a set through either overload can be
    // the one recorded as first.
    if(firstSet)
      log
      .warn
        ("The code was being set "
        +"to: "+code
        +" from: \n"+StackUtil.getStackTrace()
        +"\nBut was already set to: "+firstCode+" from:\n"+firstStack
        );
    else {
      firstSet = true;
      firstStack = StackUtil.getStackTrace();
      firstCode = code;
    }
    wrapped.setStatus(code);
  }

}
