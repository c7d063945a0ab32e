/*
 * Carries a status code, 500 unless one is given, together with a message. Static helpers render a
 * throwable's stack trace or message as HTML by replacing newlines with <br/> and each pair of
 * spaces with two non-breaking space entities.
 */
package ca.pelvirex.web;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An exception occured during web processing
 */
public class WebException extends Exception {
  private static final long serialVersionUID = 1L;
  private Throwable nested = null;
  private int code = 500;
  
  public WebException(String message) {
    super(message);
  }

  public WebException(String message, Throwable nested) {
    super(message, nested);
  }

  public WebException(int code, String msg) {
    super(msg);
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
  
  /**
   * Gets the stack trace of the given exception as HTML text.
   * @param exception
   * @return the stack trace as HTML
   */
  public static String getStackAsHTML(Throwable exception) {
    StringWriter stackOut = new StringWriter();

    exception.printStackTrace(new PrintWriter(stackOut));
    String msg = replace(stackOut.toString(), "\n", "<br/>");
    return replace(msg, "  ", "&#160;&#160;");   
  }
  
  public static String getMessageAsHTML(Throwable exception) {
    String msg = replace(exception.getMessage(), "\n", "<br/>");
    return replace(msg, "  ", "&#160;&#160;");
  }
  
  /**
   * A null message is returned as null. The search resumes just after the replaced spot, so in "a
   * b" (three spaces) only the first pair is replaced, giving "a&#160;&#160; b".
   */
  private static String replace(String message, String toReplace, String with) {
    if (message != null) {
      int pos = message.indexOf(toReplace);
      while (pos > -1) {
        message = message.substring(0, pos) + with 
            + message.substring(pos + toReplace.length());
        pos = message.indexOf(toReplace, pos + toReplace.length());
      }
    }
    return message;
  }
}
