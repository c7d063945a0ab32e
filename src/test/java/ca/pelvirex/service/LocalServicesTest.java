/*
 * Takes services through Services and LocalServices and checks what comes back. Two takes of one
 * interface give distinct implementation objects, and an instance that is handed back comes out of
 * the next take. An interface with no implementation makes the take throw an InvalidClassError
 * whose message names it.
 */
package ca.pelvirex.service;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import test.ca.pelvirex.service.TestService;
import test.ca.pelvirex.service.TutorialSecureService;
import test.ca.pelvirex.service.TutorialService;

/** Taking services hands out the implementation objects; what is given back is handed out again. */
public class LocalServicesTest {

	public interface Unimplemented extends Service {
	}

	@Test
	public void takeAndReturn() {
		TutorialService a = Services.takeAService(TutorialService.class);
		TutorialService b = Services.takeAService(TutorialService.class);
		assertNotSame(a, b);
		assertTrue(a.getClass().getName(), a.getClass().getName().equals("test.ca.pelvirex.service.TutorialServiceImpl"));
		assertTrue(Services.takeAService(TutorialSecureService.class).getClass().getName().endsWith("TutorialSecureServiceImpl"));
		LocalServices.returnAService(a);
		// A lambda is handed back as a TestService. It is of another interface, and the
		// TutorialService take below still returns a.
		LocalServices.returnAService((TestService) (message, times) -> message);
		// Taking through the instance gives back a, the object returned above.
		assertSame(a, LocalServices.getInstance().takeService(TutorialService.class));
		try {
			Services.takeAService(Unimplemented.class);
			fail();
		} catch (InvalidClassError e) {
			assertTrue(e.getMessage().contains("Unimplemented"));
		}
	}
}
