package ca.pelvirex.web;

import ca.pelvirex.java.annotations.StringLength;

/**
 * Used to abort request processing and carry a redirection url.
 * 
 */
public class RedirectException extends WebException {
  private static final long serialVersionUID = 1L;
  @StringLength(128)
  public String url;

  public RedirectException(String url) {
    super(url);
    this.url = url;
  }
}
