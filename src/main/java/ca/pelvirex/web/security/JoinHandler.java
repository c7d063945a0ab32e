package ca.pelvirex.web.security;

import ca.pelvirex.security.user.User;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.servlet.RequestHandlerThread;

/**
 * Subclasses do the join in doJoin, and onJoin puts any returned message in the session.
 */
public abstract class JoinHandler {
  protected User user;

  public JoinHandler(User user) {
    this.user = user;
  }

  public void onJoin() throws RedirectException, Exception {
    String msg = doJoin();
    if (msg != null)
      RequestHandlerThread.setSessionMessage(msg);
  }

  /**
   * @return the message to show in the session, or null for none.
   */
  protected abstract String doJoin() throws RedirectException, Exception;
}
