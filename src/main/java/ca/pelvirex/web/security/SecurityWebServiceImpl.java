/*
 * Web-facing security service that builds on SecurityServiceImpl to manage users, roles and
 * permissions, and to drive login, logout, password reminders, first-time administrator setup and
 * the binding of request parameters onto user modules. Per-request state comes from
 * RequestHandlerThread (session, request, parameters), and many methods end by throwing
 * RedirectException to steer the browser rather than returning. The session attributes
 * loginAttempts, validLoginAfter, login_info, postLoginURL and user are shared between methods.
 * authorize saves postLoginURL for login to follow later, and login parks a LoginInfo that
 * acceptLoginAgreement and the password-change page pick up afterwards. setupAP only proceeds once
 * assertCanSetupAP passes, and it leaves an is.initialized marker file that blocks any later run.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.java.annotations.Display;
import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.security.AlreadyExistsException;
import ca.pelvirex.security.DirtyRunnable;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.service.LoginAgreementException;
import ca.pelvirex.security.service.SecurityServiceImpl;
import ca.pelvirex.security.store.InvalidPasswordException;
import ca.pelvirex.security.store.RoleImpl;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.util.NotSupportedError;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.mail.TemplatedEMail;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@Publish
public class SecurityWebServiceImpl extends SecurityServiceImpl implements SecurityWebService
{
    /**
     * Session key for the count of consecutive failed logins that doLogin keeps.
     */
    private static final String SESS_LOGIN_ATTEMPTS = "loginAttempts";
    /**
     * Session key for the epoch-millisecond time before which doLogin refuses to try a login.
     */
    private static final String SESS_VALID_LOGIN_AFTER = "validLoginAfter";
    /**
     * Session key under which a LoginInfo is parked between login and the agreement or
     * password-change step.
     */
    private static final String SESSION_LOGIN_INFO = "login_info";

    /**
     * Context object handed to the "reminder" mail template, carrying the temporary password, the
     * user and the link to the change page. It is a non-static inner class, so an instance can
     * only be made through an enclosing service instance.
     */
    public class ReminderEmailInfo
    {
        final String pass;

        final User user;

        final URL changeURL;

        public ReminderEmailInfo(String password, User user, URL changeURL)
        {
            this.pass = password;
            this.user = user;
            this.changeURL = changeURL;
        }
    }

    /**
     * Credentials and destination saved in the session while a login waits on a login agreement or
     * a forced password change. acceptLoginAgreement replays them from there.
     */
    public class LoginInfo
    {
        public String username;

        public String pass;

        /**
         * Defaults to whatever defLogoutRedirect holds when the object is built, which may be
         * null.
         */
        public String redirect = defLogoutRedirect;

        public boolean remember;

        public LoginInfo(String user, String pass, String redirect, boolean remember)
        {
            this.username = user;
            this.pass = pass;
            // A null redirect keeps that default instead of overwriting it.
            if (redirect != null) this.redirect = redirect;
            this.remember = remember;
        }
    }

    private static final Logger log = Logger.getLogger(SecurityWebServiceImpl.class);

    public static final String PROP_LOGOUT_REDIRECT = SecurityWebServiceImpl.class.getName() + ".logoutRedirect";

    /**
     * Read once, when the class is initialised, from the system property named by
     * PROP_LOGOUT_REDIRECT. It stays null when the property is absent.
     */
    private static String defLogoutRedirect = (System.getProperties().containsKey(PROP_LOGOUT_REDIRECT)) ? System.getProperty(PROP_LOGOUT_REDIRECT) : null;

    /**
     * Replaces the static default for every instance. It affects logouts and LoginInfo objects
     * created after the call.
     */
    public static void setLogoutRedirect(String redirect)
    {
        defLogoutRedirect = redirect;
    }

    /**
     * Configuration entry keyed joinHandlerClass, from which execJoinHandler gets the class to
     * construct.
     */
    public static final ClassConfigurationEntry CFG_JOIN_HANDLER_CLASS = new ClassConfigurationEntry("joinHandlerClass", EmailConfirmJoinHandler.class, JoinHandler.class,
            "Join handler class");

    @Override
    public void addRoles(User user, List<Role> roles)
    {
        // Reloads the user by name, so the argument only needs a correct name. Roles are added by
        // name, and the record is stored once after the loop.
        User storedUser = Security.getUser(user.getName());
        for (Role r : roles)
        {
            storedUser.addRole(r.getName());
        }
        storedUser.store();
    }

    @Override
    public Role createRole(String name)
    {
        // The new role is stored straight away, so it exists in the store before the caller sees
        // it.
        Role created = Security.getStore().createRole(name);
        created.store();

        return created;
    }

    @Override
    public Role getRole(String name)
    {
        return Security.getStore().getRole(name);
    }

    @Override
    public List<? extends Role> getRoles()
    {
        return Security.getStore().getRoles();
    }

    @Override
    public List<? extends Permission> getPermissions()
    {
        return Security.getStore().getPermissions();
    }

    @Override
    public List<? extends User> getUsers()
    {
        List<? extends User> us = Security.getStore().getUsers();
        for (User u : us)
        {
            // The returned roles are discarded. Each user's getRoles is called before the list is
            // handed back, so any work that call does happens inside this method.
            u.getRoles();
        }
        return us;
    }

    @Override
    public void removeRoles(User user, List<Role> roles)
    {
        // Works on the stored copy found by name; the passed User only supplies the name.
        User storedUser = Security.getUser(user.getName());
        for (Role role : roles)
        {
            storedUser.removeRole(role);
        }
    }

    /**
     * Updates a user's name, password, email, description and module fields from the request.
     * Non-administrators may only edit themselves, must give a plausible email, and must prove the
     * current password when setting a new one.
     */
    @Override
    public User updateUser(String oldName, String name, String currentPassword, String password, String email, String description, boolean requirePassChange) throws RedirectException
    {
        User currentU = Security.getCurrentUser();
        UserImpl toUpdateU = (UserImpl) Security.getUser(oldName);

        // currentU is compared by name to oldName, the name before any rename, so a user can
        // rename themselves.
        if (!Security.isAdministratorUser() && !currentU.getName().equals(oldName))
        {
            throw new SecurityException("You may only update yourself.");
        }

        // Administrators may leave the email blank or malformed. For anyone else it must be
        // non-blank and contain '@'.
        if (!Security.isAdministratorUser() && (email == null || email.trim().length() == 0 || !email.contains("@")))
        {
            throw new SecurityException("Invalid email: " + email);
        }

        String oldEmail = "" + toUpdateU.getEmail();

        // A rename is refused when the target name is taken; keeping the same name skips the
        // lookup.
        if (!oldName.equals(name))
        {
            User checkUser = Security.getUser(name);
            if (checkUser != null)
            {
                throw new SecurityException("The user : " + name + " already exists.");
            }
        }

        // The current password is only checked when a non-administrator actually supplies a new
        // password. An empty password field leaves the password unchanged.
        if (!Security.isAdministratorUser() && password != null && password.length() > 0 && !toUpdateU.checkPassword(currentPassword))
        {
            throw new SecurityException("The current password is wrong.");
        }

        toUpdateU.setName(name);

        if (password != null && password.length() > 0)
        {
            toUpdateU.setPassword(password);
        }

        toUpdateU.setEmail(email);
        // Kept when not given, as by the module pages
        if (description != null)
            toUpdateU.setDescription(description);
        // Module fields are bound from the current request's parameters before the single store,
        // so they are saved together with the core fields.
        populateModules(toUpdateU, RequestHandlerThread.getParams());
        toUpdateU.store();

        // Re-run the join handler when the email changed
        if (!Security.isAdministratorUser() && !oldEmail.equals(email))
        {
            execJoinHandler(toUpdateU);
        }

        // Flags the account so that the next login is diverted to the password-change page (see
        // login).
        if (requirePassChange)
        {
            UserManagementModule umm = toUpdateU.getManagementModule();

            umm.setPasswordChangeRequired();
            umm.store();
        }

        return toUpdateU;
    }

    /**
     * Creates a user after rejecting a taken name and, for non-administrators, a missing or
     * malformed email. It then binds module fields from the request and either runs the join
     * handler or marks the account confirmed.
     */
    @Override
    public User createUser(String name, String password, String email, String description, boolean requirePassChange, String roles) throws RedirectException
    {
        if (Security.getUser(name) != null)
        {
            throw new SecurityException("There already is a user named: " + name);
        }

        if (!Security.isAdministratorUser() && (email == null || email.trim().length() == 0 || !email.contains("@")))
        {
            throw new SecurityException("Invalid email: " + email);
        }

        User u = Security.createUser(name, password, email);

        u.setDescription(description);
        populateModules(u, RequestHandlerThread.getParams());

        // Only an administrator gives roles; a sign-up has those of the template users.
        if (roles != null && Security.isAdministratorUser())
        {
            // Role names are split on commas without trimming, and unknown names are skipped. For
            // example, "editors,nope" adds only editors if nope does not exist, and "a, b" looks
            // up " b" with its leading space.
            String[] rolesSplit = roles.split(",");
            for (String rn : rolesSplit)
            {
                Role r = getRole(rn);
                if (r != null)
                {
                    // The link is recorded on both sides: the user gains the role name and the
                    // role gains the user name. The role is stored here, and the user is stored
                    // after the loop.
                    u.addRole(rn);
                    r.addUser(name);
                    r.store();
                }
            }
        }
        u.store();

        if (requirePassChange)
        {
            UserManagementModule umm = u.getManagementModule();

            umm.setPasswordChangeRequired();
            umm.store();
        }

        // Self sign-ups go through the configured join handler, which may redirect the browser.
        // Users made by an administrator are confirmed immediately instead.
        if (!Security.isAdministratorUser())
        {
            execJoinHandler(u);
        }
        else
        {
            // No confirmation step, confirmed no matter what (even if email not set)
            u.store();

            UserManagementModule umm = u.getManagementModule();
            umm.setConfirmed(true);
            umm.store();
        }

        return u;
    }

    /**
     * With a null oldName this creates roleName and fails if it already exists. Otherwise it
     * renames the role found under oldName. In both cases the description is set and the role is
     * stored.
     */
    @Override
    public Role updateRole(String roleName, String desc, String oldName)
    {
        RoleImpl toUpdate;
        if (oldName == null)
        {
            if (Security.getStore().getRole(roleName) != null)
            {
                throw new AlreadyExistsException("A role named " + roleName + " already exists.");
            }

            toUpdate = (RoleImpl) Security.getStore().createRole(roleName);
        }
        else
        {
            // A missing role is reported as NullPointerException with the name in the message,
            // rather than the caller hitting a null later.
            toUpdate = (RoleImpl) Security.getStore().getRole(oldName);
            if (toUpdate == null)
            {
                throw new NullPointerException("No role with name: " + oldName);
            }

            toUpdate.setName(roleName);
        }

        toUpdate.setDescription(desc);

        toUpdate.store();

        return toUpdate;
    }

    @Override
    public void addPermissions(Role role, List<Permission> permissions)
    {
        Role storedRole = Security.getStore().getRole(role.getName());

        for (Permission p : permissions)
        {
            Permission storedPermission = Security.getStore().getPermission(p.getName());
            // Permissions are looked up by name in the store, and names the store does not know
            // are silently ignored.
            if (storedPermission != null)
            {
                storedRole.addPermission(storedPermission);
            }
        }
        storedRole.store();
    }

    @Override
    public void removePermissions(Role role, List<Permission> permissions)
    {
        Role storedRole = Security.getStore().getRole(role.getName());

        for (Permission p : permissions)
        {
            // Removal is by name, so the passed Permission objects need not come from the store.
            storedRole.removePermission(p.getName());
        }
        storedRole.store();
    }

    @Override
    @Permission.AnonymousAccess
    public User login(String username, String password, String redirect) throws LoginAgreementException, SecurityException, Exception
    {
        // Same as the four-argument login with remember false.
        return login(username, password, redirect, false);
    }

    /**
     * Logs in through doLogin with attempt throttling, then redirects. A pending login agreement
     * or forced password change sends the browser to those pages, with a LoginInfo parked in the
     * session.
     */
    @Override
    @Permission.AnonymousAccess
    public User login(String username, String password, String redirect, boolean remember) throws LoginAgreementException, SecurityException, Exception
    {
        HttpSession sess = RequestHandlerThread.getSession();

        if (log.isDebugEnabled())
        {
            log.debug("Before Login State: " + new ClassTransformer(sess));

            if (sess.getAttribute("user") != null)
            {
                log.debug("Had associated user: " + Security.currentUser().getName());
            }
        }

        // Redirects that localRedirect rejects come back as "/"; only a null input stays null
        // here.
        redirect = localRedirect(redirect);

        // Falls back to the address authorize saved for a protected page, then to "/". After this
        // step redirect is non-null, so a successful login ends with the RedirectException below
        // rather than returning.
        if (redirect == null)
        {
            // Try to get a redirect saved from a secure page
            redirect = (String) sess.getAttribute("postLoginURL");

            if (redirect == null)
            {
                redirect = "/";
            }
        }

        User user;
        try
        {
            // On success, doLogin has already put the user in the session and on the request
            // thread.
            user = doLogin(username, password, remember);

            sess.removeAttribute("postLoginURL");
        }
        catch (LoginAgreementException e)
        {
            // The plain password is kept in the session so acceptLoginAgreement can repeat the
            // login without asking again.
            LoginInfo info = new LoginInfo(username, password, redirect, remember);
            sess.setAttribute(SESSION_LOGIN_INFO, info);
            sess.removeAttribute("postLoginURL");

            throw new RedirectException(Security.getLoginURI() + "?op=showLoginAgreement");
        }

        // check for password change
        UserManagementModule umm = user.getManagementModule();
        // The user is already logged in at this point. The LoginInfo lets the reset page finish
        // the change and then continue to the original redirect.
        if (umm.passwordChangeRequired())
        {
            LoginInfo info = new LoginInfo(user.getName(), password, redirect, remember);

            sess.setAttribute(SESSION_LOGIN_INFO, info);

            throw new RedirectException("/security/reset?op=changePassword");
        }

        // Clears any leftover message, such as a previous bad-password notice, and the parked
        // LoginInfo from an earlier interrupted attempt.
        RequestHandlerThread.clearSessionMessage();
        sess.removeAttribute(SESSION_LOGIN_INFO);

        if (log.isDebugEnabled())
        {
            log.debug("After Login State: " + new ClassTransformer(sess));
        }

        User u = (User) sess.getAttribute("user");
        if (u != null)
        {
            log.info("Have associated user: " + u.getName());
        }
        else
        {
            log.info("Expected associated user");
        }

        if (redirect != null)
        {
            log.info("Redirecting to: " + redirect);
            throw new RedirectException(redirect);
        }

        return user;
    }

    @Override
    @Permission.AnonymousAccess
    public User login(String username, String password) throws Exception
    {
        // A null redirect makes the four-argument login use postLoginURL or "/".
        return login(username, password, null);
    }

    /**
     * Second step after login met a LoginAgreementException. It replays the parked credentials
     * with the user's answer and then redirects: to the password-change page if required, or to
     * the saved destination.
     */
    @Override
    public User acceptLoginAgreement(boolean acceptLoginAgreement) throws SecurityException, RedirectException
    {
        LoginInfo info = (LoginInfo) RequestHandlerThread.takeSessionAttributeAssert(SESSION_LOGIN_INFO);

        User user;
        try
        {
            // This calls the superclass login directly, so the doLogin attempt counters are
            // neither checked nor updated. A PermissionDeniedException sends the user back to the
            // login page with a message.
            user = super.login(info.username, info.pass, info.remember, acceptLoginAgreement);
        }
        catch (PermissionDeniedException e)
        {
            log.warn("Invalid login attempt as: " + info.username);

            RequestHandlerThread.setSessionMessage("Bad user or password, try again.");

            throw new RedirectException(Security.getLoginURI());
        }

        // As doLogin and login do
        RequestHandlerThread.getSession().setAttribute("user", user);
        // The session and thread are bound to the user here, mirroring what doLogin does after its
        // own successful login.
        RequestHandlerThread.setUser(user);
        if (user.getManagementModule().passwordChangeRequired())
        {
            RequestHandlerThread.getSession().setAttribute(SESSION_LOGIN_INFO, info);

            throw new RedirectException("/security/reset?op=changePassword");
        }

        // Each successful path ends in a redirect, so this method never returns normally.
        throw new RedirectException(info.redirect);
    }

    /**
     * Finds the account by email, or failing that by user name. It then gives the account a fresh
     * random password and mails a link to the change page containing that password.
     */
    @Override
    public void sendReminder(String email) throws NoUserWithEmailException, SecurityException, MessagingException
    {
        RequestHandlerThread.clearSessionMessage();

        UserImpl user = (UserImpl) Security.getUserByEmail(email);

        // The argument may be a user name. In that case the mail goes to that user's stored
        // address, and a user without an address is reported as NoUserWithEmailException.
        if (user == null)
        {
            user = (UserImpl) Security.getUser(email);
            if (user != null)
            {
                email = user.getEmail();

                if (email == null)
                    throw new NoUserWithEmailException(user.getName());
            }
            else
            {
                throw new NoUserWithEmailException(email);
            }
        }

        // Eight characters drawn from the given alphabet. The loop keeps drawing new ones until
        // Security.validatePassword raises no InvalidPasswordException.
        String tPass = TextUtil.generateRandomAlphaString(8, "abcdefghijklmnpqrstuvwxyz1234569");

        boolean valid = false;
        while (!valid)
        {
            try
            {
                Security.validatePassword(tPass);
                valid = true;
            }
            catch (InvalidPasswordException e)
            {
                tPass = TextUtil.generateRandomAlphaString(8, "abcdefghijklmnpqrstuvwxyz1234569");
            }
        }
        final UserImpl theUser = user;
        final String randomPass = tPass;
        // The password is set under the administrator user, because the requester is typically not
        // logged in as the account being reset.
        Security.runAs(Security.getAdministratorUser(), new Runnable()
        {
            public void run()
            {
                theUser.setPassword(randomPass);
                theUser.store();
            }
        });

        RequestHandlerThread.getSession().removeAttribute("postLoginURL");

        // The user name, email and temporary password go into the query string without URL
        // encoding, appended in that order.
        String changeLoc = "/security/reset/index.page?op=changePassword&user=" + user.getName() + "&email=" + email + "&code=" + randomPass;

        URL fullURL = null;
        try
        {
            // Resolved against the current request's URL, so the link uses the same scheme, host
            // and port. If the URL is malformed, fullURL stays null and the mail is still queued.
            fullURL = new URL(new URL(RequestHandlerThread.getURLString()), changeLoc);
        }
        catch (MalformedURLException e)
        {
        }

        ReminderEmailInfo ctx = new ReminderEmailInfo(randomPass, user, fullURL);

        EMail mail = new TemplatedEMail(ctx, "reminder");

        mail.addRecipient(email);
        mail.queue();
    }

    /**
     * Verifies the current password through doLogin, which also logs the user in and counts
     * failures, then sets the new password under administrator rights. The account is marked
     * confirmed, and the method ends by redirecting to "/".
     */
    @Override
    @Permission.AnonymousAccess
    public void changePassword(final String username, String current, final String password) throws SecurityException, Exception
    {
        final UserImpl user = (UserImpl) doLogin(username, current, false);

        Security.runAsAdmin(new Runnable()
        {
            public void run()
            {
                user.setPassword(password);
                user.store();

                UserManagementModule umm = user.getManagementModule();
                umm.setConfirmed(true);
                umm.store();

                log.info("User changed password: " + username);
            }
        });
        RequestHandlerThread.clearSessionMessage();

        throw new RedirectException("/");
    }

    /**
     * Wraps the superclass login with per-session throttling. For example, after a sixth
     * consecutive failure, attempts are refused with LoginWaitException for 30 seconds without
     * checking credentials. The first try after that window starts again from a count of zero.
     */
    protected User doLogin(String username, String current, boolean remember) throws Exception
    {
        Integer loginAttempts = (Integer) RequestHandlerThread.getSession().getAttribute(SESS_LOGIN_ATTEMPTS);
        if (loginAttempts == null)
            loginAttempts = 0;

        Long validAfterTime = (Long) RequestHandlerThread.getSession().getAttribute(SESS_VALID_LOGIN_AFTER);
        // Once the wait has passed, the count is reset before this attempt. A failure now stores
        // 1, not 7.
        if (validAfterTime != null)
        {
            if (System.currentTimeMillis() < validAfterTime)
            {
                throw new LoginWaitException(validAfterTime);
            }
            loginAttempts = 0;
            RequestHandlerThread.getSession().removeAttribute(SESS_VALID_LOGIN_AFTER);
        }

        try
        {
            // Login normally
            User user = super.login(username, current, remember);
            // On success the user is bound to the session and the request thread, and all
            // throttling state and any saved postLoginURL are cleared.
            HttpSession sess = RequestHandlerThread.getRequest().getSession(true);
            sess.setAttribute("user", user);

            RequestHandlerThread.setUser(user);

            // Clear related session data
            RequestHandlerThread.getSession().removeAttribute(SESS_LOGIN_ATTEMPTS);

            RequestHandlerThread.getSession().removeAttribute(SESS_VALID_LOGIN_AFTER);

            RequestHandlerThread.getSession().removeAttribute("postLoginURL");

            return user;
        }
        catch (Exception e)
        {
            // Increment count
            loginAttempts++;

            // Set the valid login date, but only if there have been many attempts
            if (loginAttempts > 5)
            {
                // Set delay to 30 seconds
                validAfterTime = System.currentTimeMillis() + 1000 * 30;

                // The window is set from the moment of this failure. Failures two to five only
                // raise the stored count.
                RequestHandlerThread.getSession().setAttribute(SESS_VALID_LOGIN_AFTER, validAfterTime);
            }

            // Store incremented count
            RequestHandlerThread.getSession().setAttribute(SESS_LOGIN_ATTEMPTS, loginAttempts);

            // Throw exception
            throw e;
        }
    }

    /**
     * Logs the current user out unless they are the default user, then redirects in every case, so
     * this method never returns normally.
     */
    @Override
    public void logout(String redirect) throws Exception
    {
        RequestHandlerThread.getSession().removeAttribute("postLoginURL");

        String ref = redirect;

        // An explicit argument wins. Otherwise the "from" request parameter is used, and either
        // one is vetted by localRedirect.
        if (ref == null && RequestHandlerThread.getParams().hasParam("from"))
        {
            ref = RequestHandlerThread.getParams().getString("from");
        }

        ref = localRedirect(ref);

        // The Referer header and then defLogoutRedirect are fallbacks, ending at "/". Only the
        // argument or "from" value passes through localRedirect.
        if (ref == null)
        {
            ref = RequestHandlerThread.getRequest().getHeader("Referer");
        }
        if (ref == null)
        {
            ref = defLogoutRedirect;
        }
        if (ref == null)
        {
            ref = "/";
        }

        if (!Security.isDefaultUser())
        {
            // When the superclass refuses the logout, the session is left intact and the browser
            // is still redirected.
            if (!super.logout())
            {
                log.warn("Logout denied.");
                throw new RedirectException(ref);
            }

            // The Authorizers' mark that their credential was revoked must outlive the session.
            Object removedAuthCookie = RequestHandlerThread.getSession().getAttribute("removedAuthCookie");
            // The attribute is read before the logout and put back afterwards, so the value
            // survives in the session seen after the logout.
            RequestHandlerThread.logout();
            if (removedAuthCookie != null)
                RequestHandlerThread.getSession().setAttribute("removedAuthCookie", removedAuthCookie);
        }

        throw new RedirectException(ref);
    }

    @Override
    public boolean logout() throws Exception
    {
        // logout(String) throws RedirectException on every path, and that exception propagates out
        // of this call.
        logout(null);

        return true;
    }

    private static String localRedirect(String redirect)
    {
        if (redirect == null)
            return null;

        if (redirect.indexOf('\\') >= 0)
            return "/";

        try
        {
            // Relative targets are resolved against the request URL, so paths such as "x" or "/x"
            // inherit the request's host and pass the host check.
            URL base = new URL(RequestHandlerThread.getURLString());
            URL target = new URL(base, redirect);

            String protocol = target.getProtocol();
            if (!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)))
                return "/";

            if (!base.getHost().equalsIgnoreCase(target.getHost()))
                return "/";

            // The original string is returned, not the resolved URL, so a relative redirect stays
            // relative.
            return redirect;
        }
        catch (MalformedURLException e)
        {
            return "/";
        }
    }

    /**
     * Builds the configured join handler through its constructor taking a User and calls onJoin.
     */
    public static void execJoinHandler(User user) throws RedirectException
    {
        Class<?> onJoinHandlerClass;
        try
        {
            onJoinHandlerClass = CFG_JOIN_HANDLER_CLASS.getClassValue();
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Class not found", e);
        }
        try
        {
            ReflectionCache<?> cache = ReflectionCache.getCache(onJoinHandlerClass);
            JoinHandler jh = (JoinHandler) cache.construct(new Class[] { User.class }, new Object[] { user });

            jh.onJoin();
        }
        catch (InstantiationException ee)
        {
            throw new RuntimeException("Error instantiating join handler: " + onJoinHandlerClass.getName(), ee);
        }
        catch (RedirectException ee)
        {
            // RedirectException passes through unchanged so the handler can send the browser
            // elsewhere. Any other failure is wrapped in a RuntimeException naming the handler
            // class.
            throw ee;
        }
        catch (Exception ee)
        {
            throw new RuntimeException("Error running join handler: " + onJoinHandlerClass.getName(), ee);
        }
    }

    /**
     * Copies request parameters onto user modules by field name. For each registered module class,
     * every public non-transient field with a matching parameter is set from it. Only int/Integer,
     * String and boolean/Boolean fields are converted; other types are logged and left alone.
     */
    public void populateModules(User user, QueryParams params)
    {
        Collection<Class<? extends UserModule>> moduleClasses = Security.getUserModuleClasses();

        for (Class<? extends UserModule> curr : moduleClasses)
        {
            // getFields returns public fields only, including inherited ones.
            Field[] fields = curr.getFields();

            UserModule module = user.getModuleByClass(curr);

            for (int i = 0; i < fields.length; i++)
            {
                Field currField = fields[i];
                if (Modifier.isTransient(currField.getModifiers()))
                    continue;

                Class<?> fieldType = currField.getType();
                String fieldName = currField.getName();

                if (params.hasParam(fieldName))
                {
                    try
                    {
                        Object val = null;

                        if (Integer.class.equals(fieldType) || int.class.equals(fieldType))
                        {
                            val = params.getInteger(fieldName);
                        }
                        else if (String.class.equals(fieldType))
                        {
                            val = params.getString(fieldName);
                        }
                        else if (Boolean.class.equals(fieldType) || boolean.class.equals(fieldType))
                        {
                            val = params.getBoolean(fieldName);
                        }
                        else
                        {
                            log.warn("Unhandled field type: " + fieldType.getName() + " for field: " + curr.getName() + "." + currField.getName());
                        }

                        // A null converted value leaves the field as it was.
                        if (val != null)
                        {
                            // Errors from the conversion or from set, for example a parameter that
                            // does not parse as an integer, are logged, and binding continues with
                            // the next field.
                            currField.set(module, val);

                            log.info("Set module field: " + curr.getName() + "." + currField.getName() + " to: " + val);
                        }
                    }
                    catch (Exception e)
                    {
                        log.warn("Error setting module field: " + curr.getName() + "." + currField.getName(), e);
                    }
                }
                else
                {
                    log.warn("No value provided for UserModule field: " + curr.getName() + "." + currField.getName());
                }

                // The module is stored after each field, whether or not that field was set.
                if (module != null)
                    module.store();
            }
        }
    }

    /**
     * True when the system property restartSupported is set to anything other than "false".
     */
    public static boolean restartSupported()
    {
        return System.getProperty("restartSupported") != null && !System.getProperty("restartSupported").equals("false");
    }

    @Override
    public void restart() throws NotSupportedError
    {
        if (!restartSupported())
        {
            throw new NotSupportedError("Restart is not supported.");
        }

        // A separate thread waits 5 seconds and then ends the JVM with status 69, so restart
        // itself returns to the caller at once.
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                }

                System.exit(69);
            }
        }.start();
    }

    /**
     * Non-administrators may only fetch themselves. An unknown name gives null, and a found user
     * comes back with its modules loaded.
     */
    @Override
    public User getUser(String name)
    {
        if (!Security.isAdministratorUser() && !name.equals(Security.getCurrentUser().getName()))
            throw new SecurityException("Permission denied.");

        User u = Security.getUser(name);

        if (u == null)
            return null;

        u.fetchModules();

        return u;
    }

    @Override
    public User getCurrentUser()
    {
        User u = Security.getCurrentUser();
        // Modules are loaded before returning, as in getUser(String).
        u.fetchModules();

        return u;
    }

    @Override
    public void addPermissions(String userName, List<Permission> permissions)
    {
        // Permissions are added directly to the user, not through a role, and the user is stored
        // once after the loop.
        User user = Security.getUser(userName);

        for (Permission p : permissions)
        {
            user.addPermission(p);
        }

        user.store();
    }

    @Override
    public void removePermissions(String userName, List<Permission> permissions)
    {
        User user = Security.getUser(userName);

        for (Permission p : permissions)
        {
            user.removePermission(p);
        }

        user.store();
    }

    /**
     * First-time administrator setup. Once assertCanSetupAP passes, it sets the administrator's
     * password and email, marks the account confirmed, writes the is.initialized marker, and then
     * logs in as the administrator.
     */
    @Override
    @Permission.AnonymousAccess
    public void setupAP(final String value, final String email) throws Exception
    {
        assertCanSetupAP();

        final User u = Security.getAdministratorUser();

        try
        {
            // The change runs as the administrator because the caller is anonymous at this point;
            // inside, currentUser is that administrator.
            Security.runAs(u, new DirtyRunnable()
            {
                public void dirtyRun() throws IOException, SecurityException
                {
                    UserImpl u = (UserImpl) Security.currentUser();

                    u.setPassword(value);
                    u.setEmail(email);

                    u.store();

                    UserManagementModule umm = u.getManagementModule();
                    umm.setConfirmed(true);
                    umm.store();

                    u.store();
                }
            });

            // The marker file is relative to the working directory. Its presence makes later calls
            // to assertCanSetupAP and isAlreadySetup throw AlreadyInitializedException.
            File initFile = new File("is.initialized");
            PrintWriter initOut = new PrintWriter(new FileWriter(initFile));

            try
            {
                HttpServletRequest req = RequestHandlerThread.getRequest();
                initOut.println("Initialized from: " + req.getRemoteAddr() + " at: " + new Date());
            }
            finally
            {
                initOut.flush();
                initOut.close();
            }
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new RuntimeException("Unexpected error", t);
        }

        // This goes through the normal login, which ends by redirecting (to postLoginURL or "/").
        login(u.getName(), value);
    }

    /**
     * Setup is allowed only when the administrator is unconfirmed, no is.initialized file exists,
     * and the directory that would hold the file is writable. Each failed condition is logged
     * through Security.log before throwing.
     */
    @Override
    @Permission.AnonymousAccess
    public void assertCanSetupAP() throws Exception
    {
        User u = Security.getAdministratorUser();

        UserManagementModule umm = u.getManagementModule();
        if (umm.isConfirmed())
        {
            Security.log("unauthorized attempt to change admin password by: " + Security.currentUser().getName());
            throw new SecurityException("Administrator password has already been set.");
        }

        File initFile = new File("is.initialized");
        if (initFile.exists())
        {
            AlreadyInitializedException e = new AlreadyInitializedException();

            Security.log(e.getMessage());
            throw e;
        }
        else if (!initFile.getCanonicalFile().getParentFile().canWrite())
        {
            String msg = "Could not initialize as cannot write: " + initFile.getCanonicalFile().getCanonicalPath() + ".  Ensure that: " + initFile.getCanonicalFile().getCanonicalPath()
                    + " can be written by the runtime user.";

            Security.log(msg);
            throw new SecurityException(msg);
        }
    }

    /**
     * Returns true when the administrator is already confirmed and false when setup is still open.
     * It throws AlreadyInitializedException when only the marker file shows setup happened.
     */
    public static boolean isAlreadySetup()
    {
        User u = Security.getAdministratorUser();

        UserManagementModule umm = u.getManagementModule();
        if (umm.isConfirmed())
        {
            Security.log("unauthorized attempt to access admin setup page by: " + Security.currentUser().getName());

            return true;
        }

        File initFile = new File("is.initialized");
        if (initFile.exists())
        {
            AlreadyInitializedException e = new AlreadyInitializedException();

            Security.log(e.getMessage());
            throw e;
        }

        return false;
    }

    public static String unescapeRedir(String redir)
    {
        if (redir == null)
            return "";

        // Every "amp;" becomes "&". For example, "a=1amp;b=2" becomes "a=1&b=2", and null gives
        // "".
        return redir.replace("amp;", "&");
    }

    @Override
    public void changePasswordForCurrentUser(String current, String password) throws SecurityException, Exception
    {
        // Goes through changePassword, so the current password is checked by doLogin and the
        // method ends with a redirect to "/".
        changePassword(Security.getCurrentUser().getName(), current, password);
    }

    @Override
    public List<Permission> getPermissionsNotInRole(String roleName)
    {
        Role r = Security.getStore().getRole(roleName);
        List<? extends Permission> ps = getPermissions();

        // Keyed by name in a TreeMap, so the result is sorted by permission name. Permissions
        // sharing a name collapse to the one listed last.
        Map<String, Permission> allPermsByName = new TreeMap<String, Permission>();

        for (Permission p : ps)
        {
            allPermsByName.put(p.getName(), p);
        }

        List<String> toDel = new ArrayList<String>();

        Collection<? extends Permission> rps = r.getPermissions();
        for (Permission p : rps)
        {
            toDel.add(p.getName());
        }

        for (String pToDel : toDel)
        {
            allPermsByName.remove(pToDel);
        }

        // For example, with permissions a, b and c and a role holding b, this returns [a, c].
        return new ArrayList<Permission>(allPermsByName.values());
    }

    @Override
    public List<Permission> getPermissionsNotInUser(String userName)
    {
        User u = Security.getUser(userName);

        List<? extends Permission> ps = getPermissions();

        Map<String, Permission> allPermsByName = new TreeMap<String, Permission>();

        for (Permission p : ps)
        {
            allPermsByName.put(p.getName(), p);
        }

        List<String> toDel = new ArrayList<String>();

        Collection<? extends Permission> ups = u.getPermissions();
        for (Permission p : ups)
        {
            toDel.add(p.getName());
        }

        // Permissions that come through any of the user's roles are excluded as well as those
        // granted directly.
        for (Role r : u.getRoles())
        {
            Collection<? extends Permission> urps = r.getPermissions();
            for (Permission p : urps)
            {
                toDel.add(p.getName());
            }
        }

        for (String pToDel : toDel)
        {
            allPermsByName.remove(pToDel);
        }

        return new ArrayList<Permission>(allPermsByName.values());
    }

    @Override
    public void deleteUser(String name)
    {
        User user = Security.getUser(name);

        // The reserved accounts anonymous, template:registered and the administrator are refused
        // by name.
        if (user.getName() != null && (user.getName().equals("anonymous") || user.getName().equals("template:registered") || user.getName().equals(Security.USER_NAME_ADMIN)))
            throw new SecurityException(user.getName() + " cannot be deleted");

        user.remove();
    }

    @Override
    public boolean deleteRole(String name)
    {
        Role role = Security.getStore().getRole(name);

        if (role == null)
            return false;

        // Returns false for an unknown role, and otherwise whatever the store's removal reports.
        return role.remove();
    }

    public static String includeFile(String fn) throws IOException
    {
        // fn is appended to var/security/ as given. A missing resource is logged and yields an
        // empty string.
        URL resURL = ResourceManager.getResource("var/security/" + fn);
        if (resURL == null)
        {
            log.warn("No resource: var/security/" + fn);
            return "";
        }
        return IOUtil.readFromStream(resURL.openStream());
    }

    /**
     * Lists the user's modules that have an admin page, found by simple class name first and then
     * by fully qualified name. For example, for a class com.x.FooModule it tries
     * html/admin/security/module/FooModule.page and then
     * html/admin/security/module/com.x.FooModule.page.
     */
    @Override
    public List<ModuleInfo> getEditableUserModules(String userName)
    {
        List<ModuleInfo> modules = new ArrayList<ModuleInfo>();

        User u = Security.getUser(userName);

        if (u == null)
            throw new SecurityException("Invalid user: " + userName);

        for (UserModule curr : u.getModules())
        {
            String base = "html/admin/security/module";

            String currName = curr.getClass().getSimpleName();
            String configPage = base + "/" + currName + ".page";

            URL resource = ResourceManager.getResource(configPage);
            if (resource == null)
            {
                currName = curr.getClass().getName();
                configPage = base + "/" + currName + ".page";
                resource = ResourceManager.getResource(configPage);
            }

            if (resource != null)
            {
                // ModuleInfo receives whichever name matched a page, so later page lookups can use
                // it directly.
                modules.add(new ModuleInfo(curr, currName));
            }
        }
        return modules;
    }

    @Override
    public List<ClassSpecification> getUserModuleSpecifications()
    {
        Map<String, ClassSpecification> specByIdx = new TreeMap<String, ClassSpecification>();

        Collection<Class<? extends UserModule>> moduleClasses = Security.getUserModuleClasses();

        for (Class<? extends UserModule> curr : moduleClasses)
        {
            try
            {
                ClassSpecification spec = new ClassSpecification(curr);
                // Modules without @Position sort as position 50.
                int pos = 50;
                if (curr.isAnnotationPresent(Position.class))
                {
                    Position p = curr.getAnnotation(Position.class);
                    pos = p.value();
                }

                String name = UserModuleImpl.getClassDisplayName(curr);
                if (curr.isAnnotationPresent(Display.class))
                {
                    Display display = curr.getAnnotation(Display.class);
                    name = display.value();
                }

                // The key is the position and name joined as text, so ordering is lexical, not
                // numeric. For example, position 100 "X" gives "100X", which sorts before
                // "50Profile". Two modules with the same key keep only the one seen last.
                specByIdx.put(pos + name, spec);
            }
            catch (SpecificationException e)
            {
                log.warn("Error creating specification for: " + curr.getName());
            }
        }

        return new ArrayList<ClassSpecification>(specByIdx.values());
    }

    @Override
    public ClassSpecification getUserModuleSpecification(Class<? extends UserModule> moduleClass) throws SpecificationException
    {
        return new ClassSpecification(moduleClass);
    }

    @Override
    public void setDisabled(String name, boolean disabled)
    {
        User user = Security.getUser(name);

        if (user == null)
            throw new SecurityException("Invalid user");

        // The administrator, the default user and any name starting with "template" cannot be
        // disabled.
        if (user.getName().equals(Security.getAdministratorUser().getName()) || user.getName().equals(Security.getDefaultUser()) || user.getName().startsWith("template"))
            throw new SecurityException("Can't disable this user");

        UserManagementModule umm = user.getManagementModule();

        umm.setDisabled(disabled);

        umm.store();
        user.store();
    }

    /**
     * If Security.authorize yields a user, that user is bound to the session and thread and the
     * browser is sent back to the Referer or "/". Otherwise the method returns normally, after
     * recording the Referer as postLoginURL if none is saved yet.
     */
    @Override
    public void authorize() throws RedirectException
    {
        User user = Security.authorize();

        HttpServletRequest req = RequestHandlerThread.getRequest();
        HttpSession sess = req.getSession(true);

        String redir = req.getHeader("Referer");

        if (redir == null)
            redir = "/";

        if (user != null)
        {
            sess.setAttribute("user", user);
            RequestHandlerThread.setUser(user);

            throw new RedirectException(redir);
        }
        else if (sess.getAttribute("postLoginURL") == null)
        {
            // login goes on to it, so an address on another host is not kept
            sess.setAttribute("postLoginURL", localRedirect(redir));
        }
    }

    @Override
    public void deleteSelf()
    {
        // Goes through deleteUser, so the reserved accounts cannot delete themselves.
        deleteUser(Security.currentUser().getName());
    }

    @Override
    public User getUser()
    {
        // Unlike getCurrentUser, this does not load the user's modules.
        return Security.getCurrentUser();
    }
}
