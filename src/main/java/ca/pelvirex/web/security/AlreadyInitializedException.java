/*
 * Security exception with a fixed message: initialization already ran, and deleting is.initialized
 * lets it run again.
 */
package ca.pelvirex.web.security;

public class AlreadyInitializedException extends SecurityException {
  private static final long serialVersionUID = 1L;

  public AlreadyInitializedException() {
    super(
        "Internal error.  Cannot perform initialization as initialization has already been performed.  Delete is.initialized to override.");
  }
}
