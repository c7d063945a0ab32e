package ca.pelvirex.service;

import ca.pelvirex.java.collection.pool.PoolImpl;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The services of this JVM. Each service interface implemented by a class listed in the registry
 * (META-INF/services/ca.pelvirex.service.Service) is known; where several classes implement one,
 * the one named &lt;interface&gt;Impl is used. An interface not listed falls back to its
 * &lt;interface&gt;Impl class. Instances are the implementation objects themselves, pooled per class;
 * calls on them are not checked.
 */
public class LocalServices extends Services {
	private static final Logger log = Logger.getLogger(LocalServices.class);
	public static final Permission PERM_EDIT = Security.declarePermission(LocalServices.class, "edit");

	private static LocalServices instance;

	private final Map<String, Class<?>> implByInterface = new TreeMap<String, Class<?>>();
	private final Map<Class<?>, PoolImpl> pools = new ConcurrentHashMap<Class<?>, PoolImpl>();
	private final Map<Class<?>, ServiceSpecification> specs = new ConcurrentHashMap<Class<?>, ServiceSpecification>();

	public static synchronized LocalServices getInstance() {
		if (instance == null) instance = new LocalServices();
		return instance;
	}

	private LocalServices() {
		for (Class<Service> c : ResourceValue.loadRegisteredClasses(Service.class)) {
			if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) addInterfaces(c, c);
		}
	}

	private void addInterfaces(Class<?> impl, Class<?> c) {
		for (Class<?> i : c.getInterfaces()) {
			if (i != Service.class && Service.class.isAssignableFrom(i)) {
				Class<?> had = implByInterface.get(i.getName());
				if (had == null || !had.getName().equals(i.getName() + "Impl")) implByInterface.put(i.getName(), impl);
			}
			addInterfaces(impl, i);
		}
		if (c.getSuperclass() != null) addInterfaces(impl, c.getSuperclass());
	}

	private Class<?> implementationOf(Class<?> iface) {
		Class<?> impl = implByInterface.get(iface.getName());
		if (impl == null && iface.isInterface() && Service.class.isAssignableFrom(iface)) {
			try {
				impl = Class.forName(iface.getName() + "Impl");
			} catch (ClassNotFoundException e) {
				impl = null;
			}
		}
		if (impl == null || !iface.isAssignableFrom(impl)) throw new InvalidClassError("No service implementation for: " + iface.getName());
		return impl;
	}

	/** The implementation object, from the pool or new. */
	public <T extends Service> T takeService(Class<T> iface) {
		final Class<?> impl = implementationOf(iface);
		PoolImpl pool = pools.computeIfAbsent(impl, c -> new PoolImpl() {
			protected Object newInstance() throws InstantiationException {
				return ReflectionCache.getCache(c).construct(true);
			}
		});
		try {
			return iface.cast(pool.takeInstance());
		} catch (InstantiationException e) {
			throw new InvalidClassError("Cannot make service: " + impl.getName(), e);
		}
	}

	public void returnService(Service svc) {
		PoolImpl pool = svc == null ? null : pools.get(svc.getClass());
		if (pool != null) pool.returnInstance(svc);
	}

	/** One specification per known interface, in name order; those that cannot be specified are logged and left out. */
	public List<ServiceSpecification> listServices() {
		List<ServiceSpecification> result = new ArrayList<ServiceSpecification>();
		for (String name : implByInterface.keySet()) {
			try {
				result.add(specOf(Class.forName(name)));
			} catch (ClassNotFoundException | SpecificationException e) {
				log.warn("Cannot specify service: " + name, e);
			}
		}
		return result;
	}

	/**
	 * @throws ca.pelvirex.security.PermissionDeniedException when the interface requires a permission
	 *         the current user lacks
	 */
	public ServiceSpecification getServiceSpecification(Class<?> cls) throws SpecificationException {
		ServiceSpecification spec = specOf(cls);
		spec.assertPermission();
		return spec;
	}

	@SuppressWarnings("unchecked")
	private ServiceSpecification specOf(Class<?> cls) throws SpecificationException {
		ServiceSpecification spec = specs.get(cls);
		if (spec == null) {
			if (!cls.isInterface() || !Service.class.isAssignableFrom(cls)) throw new SpecificationException("Not a service interface: " + cls.getName());
			spec = new ServiceSpecification((Class<? extends Service>) cls);
			specs.put(cls, spec);
		}
		return spec;
	}

	/** One line per known interface with its implementation. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Class<?>> e : implByInterface.entrySet()) {
			sb.append(e.getKey()).append(" (").append(e.getValue().getName()).append(")\n");
		}
		return sb.toString();
	}
}
