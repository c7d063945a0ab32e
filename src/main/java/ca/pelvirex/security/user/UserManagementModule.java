package ca.pelvirex.security.user;

/**
 * The account state every user has.
 */
public interface UserManagementModule extends UserModule {

	/** E-mail confirmed or account made by the administrator; for admin: the password was set. */
	boolean isConfirmed();

	void setConfirmed(boolean confirmed);

	/** Stores and returns a new random code. */
	String generateConfirmationCode();

	/** Throws SecurityException unless code is the generated one. */
	void assertConfirmationCode(String code);

	void setPasswordChangeRequired();

	boolean passwordChangeRequired();

	void setDisabled(boolean disabled);

	boolean isDisabled();
}
