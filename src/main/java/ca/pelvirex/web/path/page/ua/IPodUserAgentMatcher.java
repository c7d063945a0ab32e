/*
 * Reports the type "ipod" whenever the user-agent string contains "iPhone"; a null string is not
 * handled here.
 */
package ca.pelvirex.web.path.page.ua;

public class IPodUserAgentMatcher implements UserAgentMatcher
{

  public IPodUserAgentMatcher()
  {
    super();
  }

  @Override
  public String getTypeName()
  {
    return "ipod";
  }

  @Override
  public boolean matches(String uaString)
  {
    return uaString.contains("iPhone");
  }
}
