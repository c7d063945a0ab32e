package ca.pelvirex.security.user;

/**
 * The language a user reads.
 */
public interface LanguageUserModule extends UserModule {

	boolean usesDefaultLanguage();

	/** The short language code, such as "fr". */
	String getLanguageShort();
}
