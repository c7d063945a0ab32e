/*
 * Declares the published security service that web pages call to manage users, roles and
 * permissions, to log in and out, to change passwords, to send reminders and to set up the first
 * administrator. Each method's access is given by its annotation: RequiresPermission with a
 * permission name, or AnonymousAccess. Methods with neither rely on the interface-level
 * AnonymousAccess. ModuleInfo is the value type returned by getEditableUserModules, pairing a user
 * module with its config name and a derived display name.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.service.LoginAgreementException;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.service.Service;
import ca.pelvirex.util.NotSupportedError;
import ca.pelvirex.web.RedirectException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Anonymous access is declared for the whole interface; individual methods add RequiresPermission.
 */
@Permission.AnonymousAccess
@Publish
public interface SecurityWebService extends Service {
  /**
   * Any code that stores or reads this session entry must use this exact string as the key.
   */
  public static final String SESSION_POST_LOGIN_URL = "postLoginURL";

  @Permission.RequiresPermission("admin")
  List<? extends User> getUsers();

  @Permission.RequiresPermission("getUser")
  User getUser(String userName);

  /**
   * Unlike the overload above, which needs the getUser permission, this no-argument form is open
   * to anonymous callers.
   */
  @Permission.AnonymousAccess
  User getUser();

  /**
   * This has no method annotation, so only the interface-level anonymous access applies to it.
   */
  User getCurrentUser();

  @Permission.RequiresPermission("admin")
  List<ModuleInfo> getEditableUserModules(String userName);

  /**
   * This and the role and permission lookups below carry no method annotation, so none of them
   * requires admin.
   */
  List<ClassSpecification> getUserModuleSpecifications();

  ClassSpecification getUserModuleSpecification(
      Class<? extends UserModule> moduleClass) throws SpecificationException;

  Role getRole(String roleName);

  List<? extends Role> getRoles();

  List<? extends Permission> getPermissions();

  List<Permission> getPermissionsNotInUser(String userName);

  List<Permission> getPermissionsNotInRole(String roleName);

  @Permission.RequiresPermission("admin")
  Role updateRole(String roleName, String desc, String oldName);

  @Permission.RequiresPermission("admin")
  void addRoles(User user, List<Role> roles);

  @Permission.RequiresPermission("admin")
  void removeRoles(User user, List<Role> roles);

  @Permission.RequiresPermission("admin")
  void addPermissions(Role role, List<Permission> permissions);

  @Permission.RequiresPermission("admin")
  void removePermissions(Role role, List<Permission> permissions);

  @Permission.RequiresPermission("admin")
  void addPermissions(String userName, List<Permission> permissions);

  @Permission.RequiresPermission("admin")
  void removePermissions(String userName, List<Permission> permissions);

  @Permission.RequiresPermission("admin")
  User createUser(String name, String password, String email, String description,
      boolean requirePassChange, String roles) throws RedirectException;

  @Permission.RequiresPermission("admin")
  User updateUser(String oldName, String name, String currentPassword, String password,
      String email, String description, boolean requirePassChange)
      throws RedirectException;

  @Permission.RequiresPermission("admin")
  Role createRole(String roleName);

  /**
   * The three login overloads each add one argument: first a redirect target, then a remember
   * flag. Each may throw LoginAgreementException.
   */
  @Permission.AnonymousAccess
  User login(String userName, String password) throws LoginAgreementException,
      SecurityException, Exception;

  @Permission.AnonymousAccess
  void authorize() throws RedirectException;

  @Permission.AnonymousAccess
  User login(String userName, String password, String redirect)
      throws LoginAgreementException, SecurityException, Exception;

  @Permission.AnonymousAccess
  User login(String userName, String password, String redirect, boolean remember)
      throws LoginAgreementException, SecurityException, Exception;

  /**
   * The accepted flag carries the caller's answer to the login agreement, and the method may end
   * in a RedirectException.
   */
  @Permission.AnonymousAccess
  User acceptLoginAgreement(boolean accepted) throws SecurityException,
      RedirectException;
  
  /**
   * This form names the user and is anonymous; the current-user form below takes no name and has
   * no annotation of its own.
   */
  @Permission.AnonymousAccess
  void changePassword(String userName, String oldPassword, String newPassword) throws SecurityException, Exception;
  
  void changePasswordForCurrentUser(String oldPassword, String newPassword) throws SecurityException, Exception;

  @Permission.AnonymousAccess
  boolean logout() throws Exception;

  @Permission.AnonymousAccess
  void logout(String redirect) throws Exception;

  @Permission.AnonymousAccess
  void sendReminder(String email) throws NoUserWithEmailException,
      SecurityException, MessagingException;

  /**
   * Admin only, and the declared NotSupportedError lets an implementation refuse the restart.
   */
  @Permission.RequiresPermission("admin")
  void restart() throws NotSupportedError;

  /**
   * Pairs a module with its config name and a display name taken from the module's class name.
   */
  class ModuleInfo {
    public final UserModule module;
    public final String configName;
    /**
     * Not final, so callers may replace the derived name.
     */
    public String displayName;

    /**
     * module must not be null, because its class is read to build the display name.
     */
    public ModuleInfo(UserModule module, String configName) {
      this.module = module;
      this.configName = configName;
      createDisplayName(module);
    }

    /**
     * Strips a trailing "Impl" and then a trailing "Module". ProfileModuleImpl and ProfileModule
     * both become Profile, but ProfileImplModule becomes ProfileImpl.
     */
    private void createDisplayName(UserModule module) {
      // The concrete runtime class is read, not the UserModule interface, so the name reflects the
      // module's implementation class.
      String name = module.getClass().getSimpleName();

      if (name.endsWith("Impl")) {
        // 4 is the length of "Impl".
        name = name.substring(0, name.length() - 4);
      }
      if (name.endsWith("Module")) {
        // 6 is the length of "Module".
        name = name.substring(0, name.length() - 6);
      }
      // Set here so that the field is filled before the constructor returns.
      displayName = name;
    }
  }

  @Permission.AnonymousAccess
  InputStream getLoginAgreement() throws IOException;

  /**
   * Anonymous so the setup page that SecurityInitializer allows can call it before any
   * administrator is confirmed.
   */
  @Permission.AnonymousAccess
  void setupAP(String value, String email) throws Exception;

  /**
   * Throws an Exception if the AP cannot be set up.
   */
  @Permission.AnonymousAccess
  void assertCanSetupAP() throws Exception;

  /**
   * Deleting a user returns nothing, while deleteRole below returns a boolean result.
   */
  @Permission.RequiresPermission("admin")
  void deleteUser(String userName);

  @Permission.RequiresPermission("admin")
  boolean deleteRole(String roleName);

  /**
   * No permission annotation here, unlike deleteUser, which requires admin.
   */
  void deleteSelf();

  /**
   * Admin only; the flag sets the named user's disabled state either way.
   */
  @Permission.RequiresPermission("admin")
  void setDisabled(String userName, boolean disabled);
}
