/*
 * Reports the type "ie5" whenever the user-agent string contains "MSIE 5"; a null string is not
 * handled here.
 */
package ca.pelvirex.web.path.page.ua;

public class IE5UserAgentMatcher implements UserAgentMatcher
{

  public IE5UserAgentMatcher()
  {
    super();
  }

  @Override
  public String getTypeName()
  {
    return "ie5";
  }

  @Override
  public boolean matches(String uaString)
  {
    return uaString.contains("MSIE 5");
  }
}
