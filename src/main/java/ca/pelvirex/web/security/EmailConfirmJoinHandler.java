/*
 * Starts a join by email confirmation. It builds a reply link to /security/register/ on the
 * current request's host and has the user's management module generate a confirmation code. It
 * then stores the user and queues a templated "join" email to the user's address. The handler
 * passes itself to the template after url, replyURL, code and tag are filled in.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.mail.EMail;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.mail.TemplatedEMail;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.net.URL;

import org.apache.log4j.Logger;

public class EmailConfirmJoinHandler extends JoinHandler {
  private static final Logger log = Logger
      .getLogger(EmailConfirmJoinHandler.class);

  URL url;
  String replyURL;
  String code;
  String tag;

  public EmailConfirmJoinHandler(User user) {
    super(user);
  }

  /**
   * Stores a confirmation code for the user and emails a confirmation link.
   */
  @Override
  public String doJoin() throws RedirectException, Exception {
    url = new URL(RequestHandlerThread.getURLString());

    replyURL = new URL(url, "/security/register/").toString();
    log.info("Requesting visitation of: " + replyURL);
    UserManagementModule umm = user.getManagementModule();
    code = umm.generateConfirmationCode();
    user.store();
    tag = user.getName();
    // The link names the user, falling back to email when no name is set.
    if (user.getName() == null) {
      tag = user.getEmail();
    }
    replyURL = replyURL + "?op=confirm&user=" + tag + "&code="
        + code;
    EMail builder = new TemplatedEMail(this, "join");
    builder.addRecipient(user.getEmail(), user.getName());
    builder.queue();
    return "A verification email has been sent to " + user.getEmail()
        + ", please check and follow included link.";
  }
}
