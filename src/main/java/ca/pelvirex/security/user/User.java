package ca.pelvirex.security.user;

import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;

/**
 * A user, stored in the repository, with direct permissions, roles and modules.
 */
public interface User extends Principal, Serializable {

	String getName();

	void setName(String name);

	String getEmail();

	void setEmail(String email);

	String getDescription();

	void setDescription(String description);

	/** Direct, through a role, or as the administrator. */
	boolean hasPermission(Permission p);

	boolean hasPermission(String permissionName);

	boolean hasPermission(Class<?> owner, String name);

	void assertPermission(Class<?> owner, String name);

	/** The direct permissions. */
	Collection<? extends Permission> getPermissions();

	void addPermission(Permission p);

	void removePermission(Permission p);

	Collection<? extends Role> getRoles();

	void addRole(String roleName);

	void removeRole(Role role);

	Collection<? extends Group> getGroups();

	/** The modules loaded so far; see fetchModules(). */
	Collection<? extends UserModule> getModules();

	/** The module of that class, made (not stored) when the user has none. */
	UserModule getModuleByClass(Class<? extends UserModule> c);

	boolean hasModuleByClass(Class<? extends UserModule> c);

	/** Loads every stored module of this user. */
	void fetchModules();

	UserManagementModule getManagementModule();

	/** Gives a new user the roles and permissions of the template users. */
	void init();

	void store();

	boolean remove();

	boolean isTransient();
}
