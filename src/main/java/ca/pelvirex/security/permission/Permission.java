package ca.pelvirex.security.permission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named right, "&lt;owner class&gt;.&lt;name&gt;". Permissions are equal by name.
 */
public interface Permission {

	String getName();

	String getDescription();

	/** Throws PermissionDeniedException unless the current user has this permission. */
	void assertPermission();

	/** Opens a type's or a method's calls to every user. */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE, ElementType.METHOD})
	@interface AnonymousAccess {
	}

	/** Calls need the permission "&lt;service interface&gt;.&lt;value&gt;". */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE, ElementType.METHOD})
	@interface RequiresPermission {
		String value() default "invoke";
	}
}
