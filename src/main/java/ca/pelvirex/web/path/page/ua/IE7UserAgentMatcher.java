/*
 * Reports the type "ie7" whenever the user-agent string contains "MSIE 7"; a null string is not
 * handled here.
 */
package ca.pelvirex.web.path.page.ua;

public class IE7UserAgentMatcher implements UserAgentMatcher
{

  public IE7UserAgentMatcher()
  {
    super();
  }

  @Override
  public String getTypeName()
  {
    return "ie7";
  }

  @Override
  public boolean matches(String uaString)
  {
    return uaString.contains("MSIE 7");
  }
}
