/*
 * Wraps a response to trace status changes: each successful setStatus(int) records the current
 * stack trace, and when the container rejects a change with IllegalStateException, the warning
 * shows where the status was last set before the exception is rethrown.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.util.StackUtil;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

public class ResponseCodeDebugger
  extends HttpServletResponseWrapper
  implements
    HttpServletResponse
{
  private static final Logger log =
    Logger.getLogger(ResponseCodeDebugger.class);
  /**
   * Stack of the latest successful set; null until one succeeds.
   */
  private String statusSetStack;
  public ResponseCodeDebugger(HttpServletResponse response)
  {
    super(response);
  }

  /* (non-Javadoc)
  * @see javax.servlet.http.HttpServletResponseWrapper#setStatus(int)
  */
  public void setStatus(int sc) throws IllegalStateException
  {
    try {
      if(log.isDebugEnabled())
        log.debug("Setting status", new RuntimeException("here"));
      super.setStatus(sc);
      statusSetStack = StackUtil.getStackTrace();
    } catch (IllegalStateException e) {
      if(statusSetStack == null)
        log
          .warn
            ("Received IllegalStateException on status set, "
            +"but the status was never set here!?"
            );
      else
        log.warn("Status was already set at:\n"+statusSetStack);
      throw e;
    }
  }
}
