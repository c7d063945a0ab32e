/*
 * Persistent named permission whose identity is its name alone. equals and hashCode use only the
 * name, so a fresh PermissionImpl built from a name matches the stored one in list lookups;
 * RoleImpl and UserImpl rely on this for contains and remove.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import java.io.Serializable;

/**
 * A stored permission.
 */
public class PermissionImpl implements Permission, Serializable {
	private static final long serialVersionUID = 1L;

	@StringLength(255)
	private String name;
	@StringLength(255)
	private String description;

	protected PermissionImpl() {
	}

	public PermissionImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void assertPermission() {
		// A denial names both this permission and the current user.
		if (!Security.hasPermission(this)) throw new PermissionDeniedException(this, Security.getCurrentUser());
	}

	@Override
	public boolean equals(Object o) {
		// Any Permission with the same name is equal; a null name equals nothing, not even this
		// object itself.
		return o instanceof Permission && name != null && name.equals(((Permission) o).getName());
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
