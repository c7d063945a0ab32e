/*
 * Reports the type "ie6" whenever the user-agent string contains "MSIE 6"; a null string is not
 * handled here.
 */
package ca.pelvirex.web.path.page.ua;

public class IE6UserAgentMatcher implements UserAgentMatcher
{

  public IE6UserAgentMatcher()
  {
    super();
  }

  @Override
  public String getTypeName()
  {
    return "ie6";
  }

  @Override
  public boolean matches(String uaString)
  {
    return uaString.contains("MSIE 6");
  }
}
