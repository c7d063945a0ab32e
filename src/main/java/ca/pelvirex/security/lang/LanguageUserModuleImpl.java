package ca.pelvirex.security.lang;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.LanguageUserModule;

/**
 * The user's language; none means the default one. Public, so forms fill it.
 */
public class LanguageUserModuleImpl extends UserModuleImpl implements LanguageUserModule {
	private static final long serialVersionUID = 1L;

	@StringLength(16)
	public String language;

	protected LanguageUserModuleImpl() {
	}

	public boolean usesDefaultLanguage() {
		return language == null || language.isEmpty();
	}

	public String getLanguageShort() {
		return usesDefaultLanguage() ? null : language.split("[-_]")[0];
	}
}
