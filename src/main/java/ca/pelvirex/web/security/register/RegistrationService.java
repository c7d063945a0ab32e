package ca.pelvirex.web.security.register;

import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.TerseWebException;

import java.net.MalformedURLException;

import javax.mail.MessagingException;

/**
 * A service that handles user registration, if it is enabled.
 *
 */
@Publish
public interface RegistrationService extends Service {
    /**
     * Defaults to true. When false, every method of RegistrationServiceImpl except
     * isRegistrationEnabled throws RegistrationDisabledException before doing anything else. This
     * includes confirm, unconfirm and resendConfirmation, so turning registration off also stops
     * users who already signed up from confirming their accounts.
     */
    public static final BooleanConfigurationEntry CFG_REGISTRATION_ENABLED = new BooleanConfigurationEntry("registrationEnabled",
            true,
            "Is anonymous registration possible?  If not, registration will not be offered or allowd.");

    /**
     * Resend the confirmation email to the user with the given email or name.
     *
     * @param confirmEmail
     * @throws RedirectException
     */
    @Permission.AnonymousAccess
    public void resendConfirmation(String confirmEmail) throws RedirectException;

    /**
     * @param user
     * @param code
     * @throws RedirectException
     */
    @Permission.AnonymousAccess
    public void confirm(String user, String code)
            throws RedirectException, MalformedURLException, MessagingException;

    /**
     * @param user
     * @throws RedirectException
     */
    public void unconfirm(String user)
            throws RedirectException;

    /**
     * Add a user.
     * name
     * pass
     * email
     * passVerify
     * captcha
     *
     * @return the created user
     * @throws RedirectException
     */
    @Permission.AnonymousAccess
    public User addUser(String name, String pass, String passVerify, String email, String captcha)
            throws TerseWebException, RedirectException,
            MalformedURLException, MessagingException;

    /**
     * Check if registration is allowed.
     *
     * @return true if registration is enabled for the current system.
     */
    public boolean isRegistrationEnabled();
}
