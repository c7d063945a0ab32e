/*
 * Persistent role whose identity, as in PermissionImpl, is its name. Added permissions are swapped
 * for the store's stored instance before they enter the list. Because users hold the roles and the
 * role keeps no list of users, addUser and remove work on the users' side.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stored role: a name and its permissions. Users hold their roles.
 */
public class RoleImpl implements Role, Serializable {
	private static final long serialVersionUID = 1L;

	@StringLength(64)
	private String name;
	@StringLength(255)
	private String description;
	private List<PermissionImpl> permissions = new ArrayList<PermissionImpl>();

	protected RoleImpl() {
	}

	public RoleImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<PermissionImpl> getPermissions() {
		return permissions;
	}

	public void addPermission(Permission p) {
		// contains goes by name, so duplicates are skipped; the store saves the permission first
		// when it is missing.
		if (!permissions.contains(p)) permissions.add(Security.getStore().permission(p.getName()));
	}

	public void removePermission(String permissionName) {
		// A new PermissionImpl of the same name finds the entry through equals.
		permissions.remove(new PermissionImpl(permissionName));
	}

	public void addUser(String userName) {
		User u = Security.getUser(userName);
		if (u != null) {
			// addRole looks this role up by name in the store, so the role must already be stored
			// or addRole throws.
			u.addRole(name);
			u.store();
		}
	}

	public void store() {
		Repo.update(this);
	}

	/** Takes the role from its users, then deletes it. */
	public boolean remove() {
		for (UserImpl u : Security.getStore().getUsers()) {
			// Only users that held the role are stored again.
			if (u.getRoles().remove(this)) u.store();
		}
		// The users are updated first so that none keeps a reference to the deleted role.
		return Repo.remove(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Role && name != null && name.equals(((Role) o).getName());
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
