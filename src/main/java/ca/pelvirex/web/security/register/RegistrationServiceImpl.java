/*
 * Handles self-registration: adding a user after password and captcha checks, mailing or
 * re-mailing the confirmation, checking a confirmation code and logging the user in, and
 * unconfirming a user. Each operation except isRegistrationEnabled first checks the registration
 * configuration entry and throws RegistrationDisabledException when it is off. Results reach the
 * browser mostly as session messages and as a thrown RedirectException, not as return values.
 * SecurityWebService instances are borrowed from LocalServices and handed back in finally blocks.
 */
package ca.pelvirex.web.security.register;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.security.user.UserManagementModuleImpl;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.TerseWebException;
import ca.pelvirex.web.path.captcha.CaptchaPathHandler;
import ca.pelvirex.web.security.SecurityWebService;
import ca.pelvirex.web.security.SecurityWebServiceImpl;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class RegistrationServiceImpl implements RegistrationService {
    private static final Logger log = LogManager.declareLogger();

    @Override
    public void unconfirm(String user) throws RedirectException {
        assertRegistrationEnabled();
        // Only the named user or an administrator may unconfirm.
        if (!Security.getCurrentUser().getName().equals(user) && !Security.isAdministratorUser()) {
            throw new SecurityException("You must be admin or the user being unconfirmed to unconfirm.");
        }
        User u = Security.getUser(user);
        UserManagementModule umm = u.getManagementModule();
        // The management module is stored before the user, the same order confirm uses.
        umm.setConfirmed(false);
        umm.store();
        u.store();
        // This ends by throwing a RedirectException to the login page, unless no user matches the
        // email.
        resendConfirmation(u.getEmail());
    }

    @Override
    public User addUser(String name, String pass, String passVerify, String email, String captcha)
            throws TerseWebException, RedirectException, MalformedURLException, MessagingException {
        assertRegistrationEnabled();
        if (!pass.equals(passVerify)) {
            throw new TerseWebException("password and verification don't match");
        }
        // The captcha answer is checked against the current session.
        if (!CaptchaPathHandler.validate(RequestHandlerThread.getSession(), captcha)) {
            throw new SecurityException("Invalid captcha.  Please re-verify.");
        }
        SecurityWebService svc = LocalServices.takeAService(SecurityWebService.class);
        try {
            return svc.createUser(name, pass, email, null, false, null);
        } finally {
            // The service is returned even when createUser throws.
            LocalServices.returnAService(svc);
        }
    }

    @Override
    public void resendConfirmation(String email) throws RedirectException {
        assertRegistrationEnabled();
        try {
            // The argument may be an email or a user name; the email lookup is tried first.
            User user = Security.getUserByEmail(email);
            if (user == null) {
                user = Security.getUser(email);
            }
            if (user == null) {
                // An unknown user gets only a message, and no redirect.
                RequestHandlerThread.setSessionMessage("No registered user for email: " + email);
                return;
            }
            resendConfirmation(user);
        } catch (Exception e) {
            log.error("Error sending mail", e);
            RequestHandlerThread.setSessionMessage("Error sending mail: " + e.getMessage());
        }
        throw new RedirectException(Security.getLoginURI());
    }

    /**
     * Sends the mail through the join handler and sets a message, without redirecting.
     */
    public void resendConfirmation(User user) throws RedirectException {
        assertRegistrationEnabled();
        SecurityWebServiceImpl.execJoinHandler(user);
        RequestHandlerThread.setSessionMessage("Sent confirmation email to: " + user.getEmail());
    }

    @Override
    public void confirm(String user, String code) throws RedirectException, MalformedURLException, MessagingException {
        assertRegistrationEnabled();
        User u = Security.getUser(user);
        // A user with no name is named by email in the link (EmailConfirmJoinHandler).
        if (u == null) {
            u = Security.getUserByEmail(user);
        }
        UserManagementModule umm = u.getManagementModule();
        // An already confirmed user returns at once and nothing is stored.
        if (umm.isConfirmed()) {
            return;
        }
        if (((UserManagementModuleImpl) umm).checkConfirmationCode(code)) {
            umm.store();
            u.store();
            // RedirectSecurityErrorHandler saves the denied URL here; it is removed so it is used
            // once.
            String dest = (String) RequestHandlerThread.getSession().getAttribute("postLoginURL");
            RequestHandlerThread.getSession().removeAttribute("postLoginURL");
            if (dest == null) {
                dest = RequestHandlerThread.getParams().getString("redirect", "/");
                if (!isLocalPath(dest)) {
                    dest = "/";
                }
            }

            // These steps log the user in, in the session and on the request thread.
            RequestHandlerThread.getSession().setAttribute("user", u);
            RequestHandlerThread.getSession().setAttribute("addCookie", true);
            RequestHandlerThread.clearSessionMessage();
            RequestHandlerThread.setUser(u);
            throw new RedirectException(dest);
        }

        // A wrong code sends a reminder instead.
        SecurityWebService svc = LocalServices.takeAService(SecurityWebService.class);
        try {
            svc.sendReminder(u.getEmail());
        } finally {
            LocalServices.returnAService(svc);
        }
    }

    @Override
    public boolean isRegistrationEnabled() {
        return CFG_REGISTRATION_ENABLED.getBooleanValue();
    }

    /**
     * Rejects null, protocol-relative "//host" and any backslash, then needs no scheme and no
     * authority, so "javascript:x" fails.
     */
    private static boolean isLocalPath(String url) {
        if (url == null || url.startsWith("//") || url.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Unchecked, so callers need not declare it.
     */
    private final void assertRegistrationEnabled() throws RegistrationDisabledException {
        if (!isRegistrationEnabled()) {
            throw new RegistrationDisabledException();
        }
    }
}
