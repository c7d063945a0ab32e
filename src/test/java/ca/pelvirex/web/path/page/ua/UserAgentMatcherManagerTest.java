package ca.pelvirex.web.path.page.ua;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The user agent types that pick page, script and style variants: every matching type, the
 * registered matchers after the built-in ones, "others" when none matches or there is no request.
 */
public class UserAgentMatcherManagerTest {
	@Test
	public void typesAreEveryMatchElseOthers() {
		assertEquals(List.of("ie6", "ie"), UserAgentMatcherManager.match("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)"));
		assertEquals(List.of("ie", "ie7"), UserAgentMatcherManager.match("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)"));
		assertEquals(List.of("firefox", "sample"), UserAgentMatcherManager.match("Sample Firefox/3.6"));
		assertEquals(List.of("others"), UserAgentMatcherManager.match("Mozilla/5.0 Chrome/99"));
		assertEquals(List.of("others"), UserAgentMatcherManager.match(null));
		assertEquals(List.of("others"), UserAgentMatcherManager.getUserAgentTypes());
	}
}
