/*
 * Memoises reflection per class: getCache hands out one shared instance per Class, and each
 * instance caches constructors by parameter-type list, fields by name and methods by name plus
 * parameter types. Misses are stored as empty Optionals, so a failed lookup is not repeated. Every
 * construct overload ends in the three-argument form, which turns each failure into an
 * InstantiationException carrying the real cause.
 */
package ca.pelvirex.java.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memoised reflection on one class: construction, fields and methods.
 */
public class ReflectionCache<T> {
	/**
	 * Shared by all threads; computeIfAbsent in getCache keeps exactly one instance per Class key.
	 */
	private static final Map<Class<?>, ReflectionCache<?>> caches = new ConcurrentHashMap<Class<?>, ReflectionCache<?>>();

	private final Class<T> c;
	/**
	 * Volatile, so a setUseAccessibility call on one thread is seen by constructions on other
	 * threads.
	 */
	private volatile boolean useAccessibility;
	/**
	 * Keyed by a List rather than the raw array: arrays compare by identity, but two Lists of the
	 * same types are equal, so a fresh new Class[]{String.class} finds the cached entry.
	 */
	private final Map<List<Class<?>>, Constructor<T>> constructors = new ConcurrentHashMap<List<Class<?>>, Constructor<T>>();
	/**
	 * Optional.empty records a missing field, because ConcurrentHashMap cannot hold null values;
	 * without it every miss would repeat the exception-throwing lookup.
	 */
	private final Map<String, Optional<Field>> declaredFields = new ConcurrentHashMap<String, Optional<Field>>();
	private final Map<String, Optional<Field>> fields = new ConcurrentHashMap<String, Optional<Field>>();
	private final Map<String, Optional<Method>> methods = new ConcurrentHashMap<String, Optional<Method>>();
	/**
	 * Filled on the first getDeclaredMethods call.
	 */
	private Method[] declaredMethods;

	private ReflectionCache(Class<T> c) {
		this.c = c;
	}

	@SuppressWarnings("unchecked")
	public static <T> ReflectionCache<T> getCache(Class<T> c) {
		// The cast holds because the value stored under a key is always built from that same
		// Class<T>.
		return (ReflectionCache<T>) caches.computeIfAbsent(c, k -> new ReflectionCache<T>(c));
	}

	/**
	 * Lets every later construction use non-public constructors.
	 */
	public void setUseAccessibility() {
		useAccessibility = true;
	}

	public T newInstance() throws InstantiationException {
		return construct();
	}

	public T construct() throws InstantiationException {
		return construct(new Class<?>[0], new Object[0], false);
	}

	public T construct(boolean forceAccess) throws InstantiationException {
		return construct(new Class<?>[0], new Object[0], forceAccess);
	}

	public T construct(Class<?>[] types, Object[] args) throws InstantiationException {
		return construct(types, args, false);
	}

	/**
	 * Calls the constructor taking types; forceAccess (or setUseAccessibility) allows non-public
	 * ones. Every failure comes as an InstantiationException with the cause set.
	 */
	public T construct(Class<?>[] types, Object[] args, boolean forceAccess) throws InstantiationException {
		try {
			List<Class<?>> key = Arrays.asList(types);
			Constructor<T> con = constructors.get(key);
			if (con == null) {
				// Finds non-public constructors too; a missing one throws NoSuchMethodException,
				// which the generic catch below wraps.
				con = c.getDeclaredConstructor(types);
				constructors.put(key, con);
			}
			if (forceAccess || useAccessibility) con.setAccessible(true);
			return con.newInstance(args);
		} catch (InstantiationException e) {
			// Rethrown as is, so an abstract class's failure is not wrapped twice.
			throw e;
		} catch (InvocationTargetException e) {
			// The constructor's own exception becomes the cause, not the InvocationTargetException
			// wrapper.
			throw instantiationError(e.getTargetException());
		} catch (Exception e) {
			// Catches NoSuchMethodException, IllegalAccessException and IllegalArgumentException
			// from mismatched args.
			throw instantiationError(e);
		}
	}

	private InstantiationException instantiationError(Throwable cause) {
		InstantiationException ie = new InstantiationException("Could not construct " + c.getName() + ": " + cause);
		ie.initCause(cause);
		return ie;
	}

	public boolean eventuallyImplements(Class<?> iface) {
		// True also when iface is c itself.
		return iface.isAssignableFrom(c);
	}

	public boolean eventuallyExtends(Class<?> sup) {
		return sup.isAssignableFrom(c);
	}

	/**
	 * A field declared by this class itself; null if there is none.
	 */
	public Field getDeclaredField(String name) {
		return declaredFields.computeIfAbsent(name, n -> {
			try {
				return Optional.of(c.getDeclaredField(n));
			} catch (NoSuchFieldException e) {
				return Optional.empty();
			}
		}).orElse(null);
	}

	/**
	 * A field of this class or a superclass, private ones too; null if there is none.
	 */
	public Field getField(String name) {
		return fields.computeIfAbsent(name, n -> {
			// Walks up the superclass chain only; the nearest declaring class wins, so a subclass
			// field hides a superclass field of the same name.
			for (Class<?> k = c; k != null; k = k.getSuperclass()) {
				try {
					return Optional.of(k.getDeclaredField(n));
				} catch (NoSuchFieldException e) {
				}
			}
			return Optional.empty();
		}).orElse(null);
	}

	public Method[] getDeclaredMethods() {
		if (declaredMethods == null) declaredMethods = c.getDeclaredMethods();
		// Returns a copy so callers cannot change the cached array.
		return declaredMethods.clone();
	}

	/**
	 * A method of this class or a superclass, private ones too; null if there is none.
	 */
	public Method getDeclaredMethod(String name, Class<?>[] params) {
		// The key joins the name and the parameter list, e.g. "run[class java.lang.String]", so
		// overloads get separate entries.
		return methods.computeIfAbsent(name + Arrays.toString(params), n -> {
			for (Class<?> k = c; k != null; k = k.getSuperclass()) {
				try {
					return Optional.of(k.getDeclaredMethod(name, params));
				} catch (NoSuchMethodException e) {
				}
			}
			return Optional.empty();
		}).orElse(null);
	}
}
