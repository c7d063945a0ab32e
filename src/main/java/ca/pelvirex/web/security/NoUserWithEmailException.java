/*
 * Security exception whose message names the email that has no registered user.
 */
package ca.pelvirex.web.security;

public class NoUserWithEmailException extends SecurityException {
  private static final long serialVersionUID = 1L;

  public NoUserWithEmailException(String email) {
    super("No registered user for email: " + email);
  }
}
