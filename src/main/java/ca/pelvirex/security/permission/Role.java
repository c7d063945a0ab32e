package ca.pelvirex.security.permission;

import java.util.Collection;

/**
 * A named set of permissions that users are given together.
 */
public interface Role {

	String getName();

	String getDescription();

	Collection<? extends Permission> getPermissions();

	void addPermission(Permission p);

	void removePermission(String permissionName);

	/** Gives this role to the stored user of that name. */
	void addUser(String userName);

	void store();

	boolean remove();
}
