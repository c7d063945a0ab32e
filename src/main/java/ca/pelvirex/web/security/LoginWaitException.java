/*
 * Checked exception for too many login attempts. It turns an absolute retry time into readable
 * remaining-wait text for the message and getUntilRetry.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.java.util.TextUtil;

public class LoginWaitException extends Exception {
  private static final long serialVersionUID = 1L;
  private final String untilRetry;

  /**
   * validAfterTime is epoch milliseconds; the wait is that time minus the current clock.
   */
  public LoginWaitException(long validAfterTime) {
    super("Too many login attempts.  Please retry in "
        + TextUtil
            .anotherMillisToString(validAfterTime - System.currentTimeMillis()));
    untilRetry = TextUtil.anotherMillisToString(validAfterTime
        - System.currentTimeMillis());
  }

  public String getUntilRetry() {
    return untilRetry;
  }
}
