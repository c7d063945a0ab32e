package ca.pelvirex.security.spec;

import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

/**
 * A service method whose calls from outside are checked. The rules, first match wins, looking at
 * the interface method, the implementation's method, the interface, then the implementation class:
 * &#64;RequiresPermission("p") needs "&lt;interface&gt;.p"; &#64;AnonymousAccess lets anyone call. With
 * neither the call needs "&lt;interface&gt;.&lt;method name&gt;". The administrator has every permission.
 */
public class SecureMethodSpecification extends MethodSpecification {

	/** The permission a call needs by the interface's annotations; null when anyone may call. */
	public String requiredPermission;
	public boolean anonymousAccess;
	private transient Permission permission;

	protected SecureMethodSpecification() {
	}

	public SecureMethodSpecification(Method method) throws SpecificationException {
		super(method);
		permission = permissionFor(method, null);
		requiredPermission = permission == null ? null : permission.getName();
		anonymousAccess = permission == null;
	}

	/** The permission a call of method on an instance of impl (may be null) needs, or null. */
	private static Permission permissionFor(Method method, Class<?> impl) {
		Class<?> iface = method.getDeclaringClass();
		Method implMethod = null;
		if (impl != null) {
			try {
				implMethod = impl.getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				// only the interface counts
			}
		}
		String name = method.getName();
		for (AnnotatedElement e : new AnnotatedElement[] {method, implMethod, iface, impl}) {
			if (e == null) continue;
			Permission.RequiresPermission r = e.getAnnotation(Permission.RequiresPermission.class);
			if (r != null) {
				name = r.value();
				break;
			}
			if (e.isAnnotationPresent(Permission.AnonymousAccess.class)) return null;
		}
		return Security.declarePermission(iface, name);
	}

	/** Throws PermissionDeniedException unless the current user may call the method. */
	public void assertPermission() {
		assertPermission(null);
	}

	/** As assertPermission(), counting the annotations of target's class too. */
	public void assertPermission(Object target) {
		Permission p = target == null ? permission : permissionFor(method, target.getClass());
		if (p != null) p.assertPermission();
	}

	/** Checks the permission, then calls the method. */
	@Override
	public Object invoke(Object target, ArgumentContext ctx) throws Throwable {
		assertPermission(target);
		return super.invoke(target, ctx);
	}
}
