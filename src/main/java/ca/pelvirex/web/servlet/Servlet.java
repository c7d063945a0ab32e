/*
 * Sends HTTP redirects, either as a status with a Location header or as an HTML page whose script
 * moves the browser. sendRedirect relies on setStatus to log and rethrow IllegalStateException,
 * which switches it to the script page. URLs are passed through escapeJavascript inside script
 * strings and through escapeHtml inside attributes and page text.
 */
package ca.pelvirex.web.servlet;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class
  Servlet
{
  private static final Logger log = Logger.getLogger(Servlet.class);
  public static void
  sendRedirect(
    HttpServletResponse response,
    String url
  )
  {
    // Defaults to 301, a permanent redirect that browsers may cache.
    sendRedirect(response, url, HttpServletResponse.SC_MOVED_PERMANENTLY);
  }

  public static void
  sendRedirect(
    HttpServletResponse response,
    String url,
    int code
  )
  {
    // A null response makes the call do nothing, and nothing is logged.
    if(response != null)
    {
      try {
        // The status is set first. If that throws IllegalStateException, the catch block falls
        // back to a script redirect in the body.
        setStatus(response, code);
        response.setContentType("text/html");
        response.setHeader("Expires", "0");
        response.setHeader("Location", url);
        response.setHeader("Connection", "close");
      } catch (IllegalStateException e) {
        //Finish by using a javascript redirect
        response.setContentType("text/html");
        log.warn("Code already set, redirecting via javascript");
        try {
          // The fallback page has only the script and no link, and getBytes uses the platform
          // charset.
          ServletOutputStream out = response.getOutputStream();
          out
            .write
              (("<html><body>"
              +"<script>document.location.href='"+escapeJavascript(url)+"';"
              +"</script></body></html>").getBytes()
            );
         } catch (Exception ee) {
          // A failure to write the fallback page is only logged, so sendRedirect never throws.
          log.error("Could not deliver redirect to: "+url, ee);
        }
      }
    }
  }

  public static void
  setStatus(
    HttpServletResponse response,
    int code
  )
  throws IllegalStateException
  {
    try {
      response.setStatus(code);
    } catch(IllegalStateException e) {
      log.warn("code already set, cant send: "+code);
      // Rethrown after logging so the caller can pick a fallback, as sendRedirect does.
      throw e;
    }
  }

  public static void sendJavascriptRedirect(OutputStream out, String url)
  {
    // The writer is flushed but not closed, so the caller's stream stays open.
    PrintWriter o = new PrintWriter(new OutputStreamWriter(out));
    o
      .println
        ("<html><head>"
        +"<meta http-equiv=\"Content-Type\""
        +" content=\"text/html; charset=iso-8859-1\"/>"
        +"<title>Redirect</title>"
        +"</head>"
        +"<body onLoad=\""
        +"document.location.href='"+escapeJavascript(url)+"'\""
        +">Redirecting to: <a href=\""+escapeHtml(url)+"\">"+escapeHtml(url)+"</a></body></html>");
    o.flush();
  }

  private static String escapeJavascript(String s)
  {
    // String.valueOf turns null into the text "null".
    String str = String.valueOf(s);
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
        || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.toString();
  }

  private static String escapeHtml(String s)
  {
    String str = String.valueOf(s);
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // Every ampersand is escaped, including any already in an entity: "a&lt;b" becomes
      // "a&amp;lt;b".
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
