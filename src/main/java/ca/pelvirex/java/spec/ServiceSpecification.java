package ca.pelvirex.java.spec;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.spec.SecureMethodSpecification;
import ca.pelvirex.service.Service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A service interface as a specification: its name and one SecureMethodSpecification per public
 * method, but those marked @Publish(false), ordered by signature.
 */
public class ServiceSpecification {

	/** The service interface's FQCN. */
	private String name;
	private List<SecureMethodSpecification> methodSpecs = new ArrayList<SecureMethodSpecification>();
	private transient Class<? extends Service> serviceClass;

	/** For reading from XML. */
	public ServiceSpecification() {
	}

	public ServiceSpecification(Class<? extends Service> serviceClass) throws SpecificationException {
		if (!serviceClass.isInterface() || !Service.class.isAssignableFrom(serviceClass)) {
			throw new SpecificationException("Not a service interface: " + serviceClass.getName());
		}
		this.serviceClass = serviceClass;
		this.name = serviceClass.getName();
		for (Method m : serviceClass.getMethods()) {
			Publish p = m.getAnnotation(Publish.class);
			if (p == null || p.value()) methodSpecs.add(new SecureMethodSpecification(m));
		}
		methodSpecs.sort(Comparator.comparing(MethodSpecification::getSignature));
	}

	public String getName() {
		return name;
	}

	public String getServiceClassAsString() {
		return name;
	}

	/** The interface; null when read from XML. */
	public Class<? extends Service> getServiceClass() {
		return serviceClass;
	}

	public List<SecureMethodSpecification> getMethodSpecs() {
		return methodSpecs;
	}

	/**
	 * The method of that full or simple signature, e.g. "login(java.lang.String,java.lang.String)"
	 * or "login(String,String)"; white space is ignored.
	 * @throws IllegalArgumentException when there is none
	 */
	public SecureMethodSpecification getMethodSpecBySig(String sig) {
		String s = sig.replaceAll("\\s", "");
		for (SecureMethodSpecification m : methodSpecs) {
			if (m.getSignature().equals(s) || m.getSimpleSignature().equals(s)) return m;
		}
		throw new IllegalArgumentException("No method " + sig + " in service " + name);
	}

	/** The specification of that method, or null. */
	public MethodSpecification getMethodSpecByMethod(Method m) {
		for (SecureMethodSpecification s : methodSpecs) {
			if (m.equals(s.method)) return s;
		}
		return null;
	}

	/** Throws PermissionDeniedException when the interface requires a permission the current user lacks. */
	public void assertPermission() {
		Permission.RequiresPermission r = serviceClass == null ? null : serviceClass.getAnnotation(Permission.RequiresPermission.class);
		if (r != null) Security.declarePermission(serviceClass, r.value()).assertPermission();
	}
}
