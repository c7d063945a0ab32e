package ca.pelvirex.security.store;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users, roles and permissions in the repository. Declared permissions are kept in memory until
 * the store is asked for them, so declaring works before the repository is ready.
 */
public class SecurityStore {
	private static final Map<String, PermissionImpl> declared = new ConcurrentHashMap<String, PermissionImpl>();

	/** Remembers the permission and returns it (the same one for the same name). */
	public static Permission declare(String name) {
		return declared.computeIfAbsent(name, PermissionImpl::new);
	}

	private static <T> T find(Class<T> c, String field, Object value) {
		try {
			return JSQLQuery.getObjectByFieldQuery(c, field, value).getObject();
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

	/** The stored user of that name; none for a null or empty name. */
	public UserImpl getUser(String name) {
		return name == null || name.length() == 0 ? null : find(UserImpl.class, "name", name);
	}

	/** The stored user with that e-mail; none for a null or empty one (users without one are many). */
	public UserImpl getUserByEmail(String email) {
		return email == null || email.length() == 0 ? null : find(UserImpl.class, "email", email);
	}

	/** The stored user of that name, made and stored when missing. */
	public synchronized UserImpl ensureUser(String name) {
		UserImpl u = getUser(name);
		if (u == null) {
			u = new UserImpl(name);
			u.store();
		}
		return u;
	}

	public List<UserImpl> getUsers() {
		return JSQLQuery.getAllObjectsQuery(UserImpl.class).getObjects();
	}

	/** A new role, not stored yet. */
	public Role createRole(String name) {
		return new RoleImpl(name);
	}

	public Role getRole(String name) {
		return find(RoleImpl.class, "name", name);
	}

	public List<RoleImpl> getRoles() {
		return JSQLQuery.getAllObjectsQuery(RoleImpl.class).getObjects();
	}

	/** Every declared permission, stored. */
	public List<PermissionImpl> getPermissions() {
		List<PermissionImpl> all = JSQLQuery.getAllObjectsQuery(PermissionImpl.class).getObjects();
		List<PermissionImpl> result = new ArrayList<PermissionImpl>(all);
		for (String n : declared.keySet()) {
			if (!all.contains(new PermissionImpl(n))) result.add(permission(n));
		}
		return result;
	}

	/** The stored permission, or null when it was never declared. */
	public Permission getPermission(String name) {
		PermissionImpl p = find(PermissionImpl.class, "name", name);
		return p == null && declared.containsKey(name) ? permission(name) : p;
	}

	/** The stored permission of that name, stored now when missing. */
	public synchronized PermissionImpl permission(String name) {
		PermissionImpl p = find(PermissionImpl.class, "name", name);
		if (p == null) {
			declare(name);
			p = new PermissionImpl(name);
			Repo.update(p);
		}
		return p;
	}
}
