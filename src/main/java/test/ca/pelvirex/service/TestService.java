package test.ca.pelvirex.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;

/**
 * A cheap service for remote round trips (RemoteServiceTester).
 */
@Publish
@Permission.AnonymousAccess
public interface TestService extends Service {

	/** The message times times, one space between. */
	String echo(String message, int times);
}
