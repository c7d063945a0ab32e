package ca.pelvirex.security.user;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.store.UserModuleImpl;

/**
 * The account state: confirmation, confirmation code, disabled, login agreement, password change.
 */
public class UserManagementModuleImpl extends UserModuleImpl implements UserManagementModule {
	private static final long serialVersionUID = 1L;

	private boolean confirmed;
	@XMLIgnore
	@StringLength(32)
	private String confirmationCode;
	private boolean passwordChangeRequired;
	private boolean disabled;
	private boolean agreementAccepted;

	protected UserManagementModuleImpl() {
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/** A new code, kept when the module (or its user) is stored. */
	public String generateConfirmationCode() {
		confirmationCode = TextUtil.generateRandomAlphaString(16);
		return confirmationCode;
	}

	/** True, and the user is confirmed, when code is the generated one. */
	public boolean checkConfirmationCode(String code) {
		if (confirmationCode == null || !confirmationCode.equals(code)) return false;
		confirmed = true;
		return true;
	}

	public void assertConfirmationCode(String code) {
		if (!checkConfirmationCode(code)) throw new SecurityException("Invalid confirmation code.");
	}

	public void setPasswordChangeRequired() {
		passwordChangeRequired = true;
	}

	public boolean passwordChangeRequired() {
		return passwordChangeRequired;
	}

	/** The password was set: no change is required any more. */
	public void passwordChanged() {
		passwordChangeRequired = false;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isAgreementAccepted() {
		return agreementAccepted;
	}

	public void setAgreementAccepted(boolean accepted) {
		agreementAccepted = accepted;
	}
}
