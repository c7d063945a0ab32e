package ca.pelvirex.java.packager;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

/**
 * Base of the packager handlers, listed in the registry under this class. Each may add
 * command-line arguments, write its part of the package under pkgr.getOutputDirectory(), and
 * restore it at every start. The hooks do nothing by default.
 */
public abstract class PackagerHandlerImpl {
	protected final Packager pkgr;

	public PackagerHandlerImpl(Packager pkgr) {
		this.pkgr = pkgr;
	}

	/**
	 * Handlers run in ascending priority.
	 */
	public Integer getPriority() {
		return 50;
	}

	public void specifyArguments(ArgumentSpecification spec) {
	}

	public void onBuildPackage(ArgumentContext ctx) throws Throwable {
	}

	public void onRestorePackage() throws Throwable {
	}
}
