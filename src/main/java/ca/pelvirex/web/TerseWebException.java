package ca.pelvirex.web;

/**
 * Used to end processing, and display concise output (likely to be an error)
 * 
 */
public class TerseWebException extends WebException {
  private static final long serialVersionUID = 1L;

  public TerseWebException(String message) {
    super(message);
  }

}
