package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;

/**
 * Base of the stored user modules: each row refers to its user.
 */
public abstract class UserModuleImpl implements UserModule {
	private static final long serialVersionUID = 1L;

	@XMLIgnore
	protected UserImpl user;

	protected UserModuleImpl() {
	}

	public User getUser() {
		return user;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean allowDuringConfiguration(String path) {
		return false;
	}

	public String getConfigURI() {
		return null;
	}

	public void store() {
		Repo.update(this);
	}

	public boolean remove() {
		return !Repo.isTransient(this) && Repo.remove(this);
	}

	/** The simple name without a trailing "Impl", then without a trailing "Module". */
	public static String getClassDisplayName(Class<?> moduleClass) {
		String n = moduleClass.getSimpleName();
		if (n.endsWith("Impl")) n = n.substring(0, n.length() - 4);
		if (n.endsWith("Module")) n = n.substring(0, n.length() - 6);
		return n;
	}
}
