/*
 * Reports, by name, the current user the service call runs as.
 */
package test.ca.pelvirex.web.security;

import ca.pelvirex.security.Security;

/**
 * A basic test.
 *
 */
public class SecuredServiceImpl implements SecuredService {

	@Override
	public String test() {
		return "Ran test as: " + Security.getCurrentUser().getName();
	}
}
