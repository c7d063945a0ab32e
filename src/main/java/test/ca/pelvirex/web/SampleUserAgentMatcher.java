/*
 * Matcher for type name sample that accepts any user agent string containing Sample,
 * case-sensitively, placed at position 0.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.web.path.page.ua.UserAgentMatcher;

@Position(0)
public class SampleUserAgentMatcher implements UserAgentMatcher {

	public String getTypeName() {
		return "sample";
	}

	public boolean matches(String uaString) {
		return uaString.contains("Sample");
	}

}
