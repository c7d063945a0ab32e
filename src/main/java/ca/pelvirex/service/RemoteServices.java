/*
 * Reaches the services of another JVM through a ServiceConnectionMethod. takeService wraps each
 * interface in a dynamic proxy whose Accessor turns every published method call into a remoteExec
 * request, with the arguments keyed by parameter name. One proxy per interface is kept and reused.
 * listServices asks the remote ServiceService, and event subscription goes straight to the
 * connection.
 */
package ca.pelvirex.service;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.Argument;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services of another JVM, called through a connection method. A service taken is an accessor
 * that sends each call with its arguments named after the parameters; an exception the method
 * declares comes out as itself, anything else in a RuntimeException.
 */
public class RemoteServices extends Services {
	private final ServiceConnectionMethod conn;
	/**
	 * Proxies by interface, so a repeated takeService for one interface returns the same object.
	 */
	private final Map<Class<?>, Object> accessors = new ConcurrentHashMap<Class<?>, Object>();

	public RemoteServices(ServiceConnectionMethod conn) {
		this.conn = conn;
	}

	public <T extends Service> T takeService(Class<T> iface) {
		// The proxy and its specification are built only the first time an interface is asked for.
		return iface.cast(accessors.computeIfAbsent(iface, i -> Proxy.newProxyInstance(i.getClassLoader(), new Class<?>[] {i},
				new Accessor(getServiceSpecification(i)))));
	}

	/** Nothing to give back. */
	public void returnService(Service svc) {
	}

	/** The specifications of the services published by the other side. */
	public List<ServiceSpecification> listServices() {
		// The list comes from the other side's ServiceService, through this class's own proxy.
		return takeService(ServiceService.class).listServices();
	}

	@SuppressWarnings("unchecked")
	public ServiceSpecification getServiceSpecification(Class<?> cls) {
		try {
			// Builds a new specification on every call, with nothing cached; the unchecked cast
			// leaves ServiceSpecification to reject a class that is not a service.
			return new ServiceSpecification((Class<? extends Service>) cls);
		} catch (SpecificationException e) {
			throw new InvalidClassError("Not a service: " + cls.getName(), e);
		}
	}

	/** The listener gets the events of the other side. */
	public void subscribeToEvents(Listener listener) throws IOException {
		conn.subscribeToEvents(listener);
	}

	private class Accessor implements InvocationHandler {
		private final ServiceSpecification spec;

		Accessor(ServiceSpecification spec) {
			this.spec = spec;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			// Object methods such as toString run on the Accessor itself, so toString gives
			// "remote " plus the service name.
			if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
			MethodSpecification mSpec = spec.getMethodSpecByMethod(m);
			if (mSpec == null) {
				System.out.println("Called stub method: " + spec.getName() + "." + m.getName() + ".  Add @Publish annotation to execute remotely.");
				// An unpublished method is not sent. For a primitive return, a one-element array
				// of that type yields its default, e.g. 0 for int or false for boolean; other
				// returns give null.
				return m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			List<Argument> names = mSpec.getArguments();
			// Arguments are matched to names by position, and null arguments are left out of the
			// map.
			for (int i = 0; args != null && i < args.length; i++) {
				if (args[i] != null) params.put(names.get(i).getPrimaryName(), args[i]);
			}
			try {
				return conn.remoteExec(mSpec.getSignature(), spec.getServiceClass(), params);
			} catch (ServiceInvocationException e) {
				throw new RuntimeException("Error invoking: " + m.getName(), e);
			} catch (InvocationTargetException e) {
				// A cause that the method declares is rethrown as itself; anything else goes out
				// wrapped in a RuntimeException.
				for (Class<?> declared : m.getExceptionTypes()) {
					if (declared.isInstance(e.getCause())) throw e.getCause();
				}
				throw new RuntimeException("InvocationTargetException invoking: " + m.getName(), e.getCause());
			}
		}

		@Override
		public String toString() {
			return "remote " + spec.getName();
		}
	}
}
