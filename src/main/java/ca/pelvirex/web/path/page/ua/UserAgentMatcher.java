/*
 * Contract for one user-agent category: a type name, and a test of whether a user-agent string
 * belongs to it.
 */
package ca.pelvirex.web.path.page.ua;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.annotations.Register;

@Register
@Position(50)
public interface UserAgentMatcher
{
  public String getTypeName();

  public boolean matches(String uaString);
}
