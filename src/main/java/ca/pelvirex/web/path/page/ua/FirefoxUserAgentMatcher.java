/*
 * Reports the user-agent type "firefox" whenever the user-agent string contains "Firefox"; a null
 * string is not handled here.
 */
package ca.pelvirex.web.path.page.ua;

public class FirefoxUserAgentMatcher implements UserAgentMatcher
{

  public FirefoxUserAgentMatcher()
  {
    super();
  }

  @Override
  public String getTypeName()
  {
    return "firefox";
  }

  @Override
  public boolean matches(String uaString)
  {
    return uaString.contains("Firefox");
  }
}
