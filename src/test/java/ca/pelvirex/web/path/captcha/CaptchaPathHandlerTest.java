/*
 * Drives the captcha handler with proxy-backed request, response and session objects, then checks
 * that it writes a JPEG and stores a four-character text under the session's captcha attribute.
 * The stored text is then checked through validate: a wrong guess fails, the lower-cased text
 * passes, and a repeat of the same text fails, so a success uses the text up.
 */
package ca.pelvirex.web.path.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.Jobs;
import ca.pelvirex.security.Security;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The captcha: a JPEG whose text, kept in the session, is accepted once in any case from a visitor. */
public class CaptchaPathHandlerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a dynamic proxy for one interface, so each test double is a single lambda that
	 * decides every method's result.
	 */
	private static <T> T proxy(Class<T> type, InvocationHandler h) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
	}

	@Test
	public void theTextDrawnValidatesOnceWhateverItsCase() throws Exception {
		Jobs.repositoryIn(tmp.getRoot());
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		// A map stands in for the session's attributes; get, set and remove read and write it, and
		// every other session method answers null.
		HttpSession session = proxy(HttpSession.class, (p, m, a) -> m.getName().equals("getAttribute") ? attributes.get(a[0])
				: m.getName().equals("setAttribute") ? attributes.put(a[0], a[1])
				: m.getName().equals("removeAttribute") ? attributes.remove(a[0]) : null);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The request proxy answers the session to every call, and the response proxy answers null
		// to every call.
		new CaptchaPathHandler().handle(jpeg, proxy(HttpServletRequest.class, (p, m, a) -> session),
				proxy(HttpServletResponse.class, (p, m, a) -> null), null);
		// The first two bytes must be the JPEG start-of-image marker, formatted as lowercase hex.
		assertEquals("ffd8", String.format("%02x%02x", jpeg.toByteArray()[0], jpeg.toByteArray()[1]));
		String text = (String) attributes.get("captcha");
		assertEquals(4, text.length());
		Security.runAs(Security.getDefaultUser(), () -> {
			assertFalse(CaptchaPathHandler.validate(session, "????"));
			assertTrue(CaptchaPathHandler.validate(session, text.toLowerCase()));
			assertFalse(CaptchaPathHandler.validate(session, text));
		});
	}
}
