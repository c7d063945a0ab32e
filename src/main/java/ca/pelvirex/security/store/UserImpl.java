/*
 * Persistent user account: salted password hash, direct permissions, roles and lazily loaded
 * modules. Permission checks read the in-memory permissions and roles lists, and the administrator
 * name short-circuits them. Module rows are keyed by their user field: find searches the in-memory
 * list, load queries the repository, and getModuleByClass falls back to constructing an unstored
 * module. store writes the user and, of all the modules, only the management module.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;
import ca.pelvirex.security.user.Group;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.security.user.UserManagementModuleImpl;
import ca.pelvirex.security.user.UserModule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * A stored user. The password is kept as "salt$sha256(salt+password)" in hex, never written to XML.
 */
public class UserImpl implements User {
	private static final long serialVersionUID = 1L;
	/**
	 * One generator is shared by all salts.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	@StringLength(64)
	private String name;
	@StringLength(128)
	private String email;
	@StringLength(255)
	private String description;
	@XMLIgnore
	@StringLength(128)
	private String passwordHash;
	/**
	 * Holds role objects, not names; permission checks go through each role's own permission list.
	 */
	private List<RoleImpl> roles = new ArrayList<RoleImpl>();
	private List<PermissionImpl> permissions = new ArrayList<PermissionImpl>();
	/** The modules loaded or made so far; each module stores itself with a reference to this user. */
	@JSQLFieldMapping.JSQLIgnore
	private List<UserModule> modules = new ArrayList<UserModule>();
	/**
	 * Set by fetchModules; as a transient field it is false again after deserialization, so the
	 * modules are fetched anew.
	 */
	private transient boolean fetched;

	protected UserImpl() {
	}

	public UserImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** Sets the password, which meets a required password change. */
	public void setPassword(String plainPassword) {
		// A null password clears the hash, after which checkPassword fails for every input; the
		// password-change flag is left unchanged.
		if (plainPassword == null) {
			passwordHash = null;
			return;
		}
		// Eight random bytes give a 16-character hex salt; with "$" and the 64 hex characters of
		// SHA-256, the stored value is 81 characters long, within the 128 allowed.
		byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		String s = HexFormat.of().formatHex(salt);
		passwordHash = s + "$" + hash(s, plainPassword);
		((UserManagementModuleImpl) getManagementModule()).passwordChanged();
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public boolean checkPassword(String plainPassword) {
		if (passwordHash == null || plainPassword == null) return false;
		int i = passwordHash.indexOf('$');
		// The salt is the text before the first "$"; the hash is recomputed with it and compared
		// as a hex string.
		return passwordHash.substring(i + 1).equals(hash(passwordHash.substring(0, i), plainPassword));
	}

	private static String hash(String salt, String plain) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The salt's hex text, not its bytes, is prefixed to the password; UTF-8 keeps the
			// digest the same on every platform.
			return HexFormat.of().formatHex(md.digest((salt + plain).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public boolean hasPermission(Permission p) {
		return hasPermission(p.getName());
	}

	public boolean hasPermission(Class<?> owner, String name) {
		// The name is the owner's full class name, a dot and the name; for example, owner a.b.Foo
		// and name "edit" give "a.b.Foo.edit".
		return hasPermission(owner.getName() + "." + name);
	}

	/** True for the administrator, else for a direct permission or one of a role. */
	public boolean hasPermission(String permissionName) {
		// Matching is by exact name, and role permissions are read from the role objects held,
		// without reloading them.
		if (Security.USER_NAME_ADMIN.equals(name)) return true;
		for (PermissionImpl p : permissions) {
			if (p.getName().equals(permissionName)) return true;
		}
		for (RoleImpl r : roles) {
			for (PermissionImpl p : r.getPermissions()) {
				if (p.getName().equals(permissionName)) return true;
			}
		}
		return false;
	}

	public void assertPermission(Class<?> owner, String name) {
		// Asking declares the permission, so the store learns of it even when the check fails.
		Permission p = Security.declarePermission(owner, name);
		if (!hasPermission(p)) throw new PermissionDeniedException(p, this);
	}

	public List<PermissionImpl> getPermissions() {
		return permissions;
	}

	public void addPermission(Permission p) {
		// Duplicates by name are skipped; the store's stored instance is added, and it is saved
		// first when missing.
		if (!permissions.contains(p)) permissions.add(Security.getStore().permission(p.getName()));
	}

	public void removePermission(Permission p) {
		permissions.remove(new PermissionImpl(p.getName()));
	}

	public List<RoleImpl> getRoles() {
		return roles;
	}

	public void addRole(String roleName) {
		// The role must exist in the store; an unknown name throws rather than creating one.
		RoleImpl r = (RoleImpl) Security.getStore().getRole(roleName);
		if (r == null) throw new IllegalArgumentException("No role named: " + roleName);
		// The change is not stored here; the caller stores it, as RoleImpl.addUser does.
		if (!roles.contains(r)) roles.add(r);
	}

	/** Takes the role away, at once when the user is stored. */
	public void removeRole(Role role) {
		// A new RoleImpl of the same name finds the entry through equals.
		if (roles.remove(new RoleImpl(role.getName())) && !isTransient()) store();
	}

	/** No groups are kept. */
	public Collection<? extends Group> getGroups() {
		return Collections.emptyList();
	}

	public Collection<? extends UserModule> getModules() {
		if (!fetched) fetchModules();
		// Returns a copy, so callers cannot change the module list.
		return new ArrayList<UserModule>(modules);
	}

	public void fetchModules() {
		for (Class<? extends UserModule> c : Security.getUserModuleClasses()) {
			// Classes already in memory are skipped, and classes without a stored row are not
			// created.
			if (find(c) == null) {
				UserModule m = load(c);
				if (m != null) modules.add(m);
			}
		}
		fetched = true;
	}

	public UserModule getModuleByClass(Class<? extends UserModule> c) {
		UserModule m = find(c);
		if (m != null) return m;
		m = load(c);
		if (m == null) {
			try {
				// A new module gets its user here, as load does for stored ones, because the user
				// field ties a module row to its user.
				m = ReflectionCache.getCache(c).construct(true);
			} catch (InstantiationException e) {
				throw new IllegalArgumentException("Cannot make module: " + c.getName(), e);
			}
			((UserModuleImpl) m).user = this;
		}
		// Adding it lets the next call find it in memory and lets store see the management module.
		modules.add(m);
		return m;
	}

	public boolean hasModuleByClass(Class<? extends UserModule> c) {
		return find(c) != null || load(c) != null;
	}

	private UserModule find(Class<? extends UserModule> c) {
		for (UserModule m : modules) {
			if (c.isInstance(m)) return m;
		}
		return null;
	}

	/** The stored module of that class, or null. */
	private UserModule load(Class<? extends UserModule> c) {
		// An unstored user can have no module rows, so no query is made.
		if (isTransient()) return null;
		try {
			UserModuleImpl m = (UserModuleImpl) JSQLQuery.getObjectByFieldQuery(c, "user", this).getObject();
			m.user = this;
			return m;
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

	public UserManagementModule getManagementModule() {
		return (UserManagementModule) getModuleByClass(UserManagementModuleImpl.class);
	}

	/** Adds the roles and permissions of every user whose name starts with "template". */
	public void init() {
		for (UserImpl t : Security.getStore().getUsers()) {
			// Skips unnamed users, non-template users and this user itself when it is a template.
			if (t.getName() == null || !t.getName().startsWith("template") || t.getName().equals(name)) continue;
			for (RoleImpl r : t.getRoles()) {
				// The template's role objects are shared, and duplicates by name are skipped;
				// nothing is stored here.
				if (!roles.contains(r)) roles.add(r);
			}
			for (PermissionImpl p : t.getPermissions()) {
				if (!permissions.contains(p)) permissions.add(p);
			}
		}
	}

	/** Stores the user, and the management module when it was loaded. */
	public void store() {
		Repo.update(this);
		UserModule umm = find(UserManagementModuleImpl.class);
		// Other modules must be stored by whoever changed them.
		if (umm != null) umm.store();
	}

	/** Deletes the user and its stored modules. */
	public boolean remove() {
		if (isTransient()) return false;
		for (Class<? extends UserModule> c : Security.getUserModuleClasses()) {
			// Every registered module class is queried, not only the loaded ones, so rows that
			// were never fetched are deleted too.
			for (Object m : JSQLQuery.getObjectByFieldQuery(c, "user", this).getObjects()) {
				Repo.remove(m);
			}
		}
		modules.clear();
		return Repo.remove(this);
	}

	public boolean isTransient() {
		return Repo.isTransient(this);
	}

	@Override
	public boolean equals(Object o) {
		// The same name counts as equal across User implementations; a user with a null name
		// equals only itself.
		return o == this || (o instanceof User && name != null && name.equals(((User) o).getName()));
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
