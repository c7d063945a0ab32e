/*
 * Registered setup check: whether setup is done, where to redirect, which paths stay reachable
 * meanwhile, and whether to keep checking.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.annotations.Register;

@Register
public interface InitializationChecker {

	public abstract boolean isInitialized();

	public abstract String getInitializationURI();

	public abstract boolean isAllowed(String fileName);
	
	public boolean continueTesting();

}
