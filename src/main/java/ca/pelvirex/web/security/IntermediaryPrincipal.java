package ca.pelvirex.web.security;

import ca.pelvirex.security.user.User;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

/**
 * What JettyUserRealm hands Jetty for an authenticated user: the user's name and the realm roles
 * given to it.
 */
public class IntermediaryPrincipal implements Principal {
	private final User user;
	private final List<String> roles;

	public IntermediaryPrincipal(User user, String[] roles) {
		this.user = user;
		this.roles = Arrays.asList(roles);
	}

	public String getName() {
		return user.getName();
	}

	public boolean hasRole(String role) {
		return roles.contains(role);
	}

	@Override
	public String toString() {
		return getName();
	}
}
