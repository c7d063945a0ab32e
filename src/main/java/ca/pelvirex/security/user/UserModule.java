package ca.pelvirex.security.user;

import ca.pelvirex.java.annotations.Register;

import java.io.Serializable;

/**
 * Per-user stored extension; the implementations are listed in the registry.
 */
@Register
public interface UserModule extends Serializable {

	/** False keeps the user on getConfigURI() until it is filled in. */
	boolean isComplete();

	boolean allowDuringConfiguration(String path);

	/** The page that configures this module, or null. */
	String getConfigURI();

	User getUser();

	void store();

	boolean remove();
}
