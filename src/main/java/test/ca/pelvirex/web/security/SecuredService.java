package test.ca.pelvirex.web.security;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

/**
 * A minimal published service used to exercise security checks in tests.
 */
@Publish
public interface SecuredService extends Service {

	/**
	 * Run a test.
	 *
	 * @return the result.
	 */
	public String test();

}
