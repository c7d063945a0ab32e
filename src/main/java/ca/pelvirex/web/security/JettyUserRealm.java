/*
 * Lets Jetty authenticate requests through the application's SecurityService. authenticate borrows
 * the service from LocalServices and logs in with the given name and credentials. It wraps the
 * resulting user in an IntermediaryPrincipal that holds the single role "user". Later role checks
 * read that principal's roles.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.service.SecurityService;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.LocalServices;

import java.security.Principal;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.security.Credential;
import org.mortbay.jetty.security.SSORealm;
import org.mortbay.jetty.security.UserRealm;

public class JettyUserRealm implements SSORealm, UserRealm {

  private static final Logger log = Logger.getLogger(JettyUserRealm.class);

  private final String name;

  public JettyUserRealm(String authRealmName) {
    this.name = authRealmName;
  }

  public void clearSingleSignOn(String username) {
    throw new NotImplementedException();
  }

  public Credential getSingleSignOn(Request request, Response response) {
    throw new NotImplementedException();
  }

  public void setSingleSignOn(Request request, Response response,
      Principal principal, Credential credential) {
    throw new NotImplementedException();
  }

  /**
   * Null on failure, which Jetty treats as a rejected login.
   */
  public Principal authenticate(String userName, Object credentials,
      Request request) {
    log.debug("Authenticating: " + userName);

    // The borrowed service must go back to LocalServices, which the finally block does on success
    // and on every catch path.
    SecurityService svc = LocalServices.getInstance()
        .takeService(SecurityService.class);
    try {
      // String concatenation turns the credentials into text, so a null credential becomes the
      // four characters "null".
      User user = svc.login(userName, "" + credentials, false);
      log.info("Authenticated: " + userName);
      return new IntermediaryPrincipal(user, new String[] { "user" });
    } catch (SecurityException e) {
      log.warn("Authentication failed for: " + userName);
      return null;
    } catch (Throwable e) {
      log.error("Error during authentication of: " + userName, e);
      return null;
    } finally {
      LocalServices.getInstance().returnService(svc);
    }
  }

  public void disassociate(Principal principal) {
    log.debug("Disassociate");
  }

  public String getName() {
    return name;
  }

  public Principal getPrincipal(String name) {
    return Security.getUser(name);
  }

  /**
   * Casts without a check, so the principal must be an IntermediaryPrincipal such as authenticate
   * returns; any other type raises ClassCastException.
   */
  public boolean isUserInRole(Principal user, String role) {
    return ((IntermediaryPrincipal) user).hasRole(role);
  }

  public void logout(Principal principal) {
    throw new NotImplementedException();
  }

  public Principal popRole(Principal principal) {
    throw new NotImplementedException();
  }

  public Principal pushRole(Principal principal, String role) {
    throw new NotImplementedException();
  }

  public boolean reauthenticate(Principal principal) {
    throw new NotImplementedException();
  }
}
