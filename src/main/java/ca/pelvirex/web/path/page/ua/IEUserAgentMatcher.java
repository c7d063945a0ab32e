/*
 * Reports the type "ie" for any user-agent containing "MSIE", so it also matches the strings that
 * the versioned IE matchers accept.
 */
package ca.pelvirex.web.path.page.ua;

public class IEUserAgentMatcher implements UserAgentMatcher
{

  public IEUserAgentMatcher()
  {
    super();
  }

  @Override
  public String getTypeName()
  {
    return "ie";
  }

  @Override
  public boolean matches(String uaString)
  {
    return uaString.contains("MSIE");
  }
}
