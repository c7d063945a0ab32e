/*
 * Copies field values into and out of objects, going through annotated accessor methods where a
 * field names them and through the field itself otherwise. The constructor looks up the get, set
 * and add methods once with findMethod, which searches the owner class and then its superclasses.
 * get and set then choose between a method and direct field access on every call. getTypeArgument
 * gives the element type used to pick the add method. The static getTypeValueFromString turns text
 * into a typed value by testing the target type against a fixed series of cases, and falls back to
 * a valueOf(String) method or a String constructor.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * A field read through its @GetMethod, written through its @SetMethod, or item by item through
 * its @AddMethod; otherwise the field itself is read and written.
 */
public class FieldMappingImpl implements FieldMapping {
	protected final Class<?> owner;
	protected final Field field;
	private final Method getter;
	private final Method setter;
	private final Method adder;

	/**
	 * @param owner the mapped class; the named methods are looked up from it upwards
	 */
	public FieldMappingImpl(Class<?> owner, Field field) {
		this.owner = owner;
		this.field = field;
		// Made accessible so that private fields can be read and written directly when no accessor
		// method is named.
		field.setAccessible(true);
		GetMethod g = field.getAnnotation(GetMethod.class);
		SetMethod s = field.getAnnotation(SetMethod.class);
		AddMethod a = field.getAnnotation(AddMethod.class);
		getter = g == null ? null : findMethod(owner, g.value(), 0, null);
		setter = s == null ? null : findMethod(owner, s.value(), 1, field.getType());
		// The adder is matched against the element type: for List<Item> an overload taking Item is
		// preferred. A null element type, as for a raw collection, lets any one-argument method of
		// that name match.
		adder = a == null ? null : findMethod(owner, a.value(), 1, getTypeArgument(0));
	}

	/**
	 * The method of that name and argument count, from c upwards; of overloads, the first whose
	 * argument takes argType is preferred.
	 */
	protected static Method findMethod(Class<?> c, String name, int argCount, Class<?> argType) {
		Method found = null;
		// A subclass's declaration is reached before its superclass's, so an override wins over
		// the method it overrides.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				// Bridge methods are skipped so that the synthetic twin of a generic override is
				// not chosen over the real method.
				if (m.getName().equals(name) && m.getParameterCount() == argCount && !m.isBridge()) {
					// A method is taken at once when there is no argument type to check or its
					// parameter can hold argType; argType Integer matches setX(Number) but not
					// setX(String).
					if (argCount == 0 || argType == null || m.getParameterTypes()[0].isAssignableFrom(argType)) {
						m.setAccessible(true);
						return m;
					}
					// Otherwise the first method matching the name and count is kept as a
					// fallback, so an overload with an unrelated parameter type is still returned
					// when nothing fits better.
					if (found == null) {
						found = m;
					}
				}
			}
		}
		if (found == null) {
			throw new MappingException("No method " + name + " taking " + argCount + " argument(s) in " + c.getName());
		}
		found.setAccessible(true);
		return found;
	}

	@Override
	public String getName() {
		return field.getName();
	}

	@Override
	public String getFullName() {
		return owner.getName() + "." + field.getName();
	}

	@Override
	public Class<?> getTypeAsClass() {
		return field.getType();
	}

	@Override
	public Field getField() {
		return field;
	}

	@Override
	public boolean isCollection() {
		return Collection.class.isAssignableFrom(field.getType()) || field.getType().isArray();
	}

	/**
	 * The class of the field's idx-th type argument (List&lt;X&gt;: 0 is X; Map&lt;K,V&gt;: 0 is K,
	 * 1 is V), the component type of an array field, or null when unknown.
	 */
	public Class<?> getTypeArgument(int idx) {
		// For an array field the component type is returned whatever idx is.
		if (field.getType().isArray()) {
			return field.getType().getComponentType();
		}
		Type t = field.getGenericType();
		if (t instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) t).getActualTypeArguments();
			if (idx < args.length) {
				Type arg = args[idx];
				// A nested generic argument is reduced to its raw class, so List<List<String>>
				// gives List. Type variables and wildcards are not Class instances, so they end in
				// null.
				if (arg instanceof ParameterizedType) {
					arg = ((ParameterizedType) arg).getRawType();
				}
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
			}
		}
		return null;
	}

	@Override
	public Object get(Object instance) throws IllegalAccessException, InvocationTargetException {
		return getter != null ? getter.invoke(instance) : field.get(instance);
	}

	@Override
	public void set(Object instance, Object value) throws IllegalAccessException, InvocationTargetException {
		// Order of preference: the setter, then the adder for a collection value, then the field
		// itself.
		if (setter != null) {
			setter.invoke(instance, value);
		} else if (adder != null && value instanceof Collection) {
			// Items are passed to the adder one at a time in iteration order, and nothing is
			// cleared beforehand.
			for (Object item : (Collection<?>) value) {
				adder.invoke(instance, item);
			}
		} else if (value != null || !field.getType().isPrimitive()) {
			field.set(instance, value);
		}
	}

	@Override
	public String toString() {
		return getFullName();
	}

	/**
	 * Converts text (form or XML) to a value of type: strings, primitives and their wrappers,
	 * dates (milliseconds, or yyyy-MM-dd[ HH:mm[:ss]]), classes, enums, files, URLs, and any type
	 * with a static valueOf(String) or a String constructor. Null gives null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getTypeValueFromString(Class<?> type, String str) throws ClassNotFoundException {
		if (str == null) {
			return null;
		}
		// Text types get the raw string. Numbers, booleans, classes, enums, URLs and dates below
		// use the trimmed text, while char, File and the valueOf or constructor fallbacks use it
		// untrimmed.
		if (type == String.class || type == Object.class || type == CharSequence.class) {
			return str;
		}
		String s = str.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(s);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(s);
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf never throws: any text other than "true" in any case gives false.
			return Boolean.valueOf(s);
		} else if (type == char.class || type == Character.class) {
			// Empty text gives null, which set then skips for a primitive char field.
			return str.length() == 0 ? null : str.charAt(0);
		} else if (type == Class.class) {
			// Class.forName does not resolve primitive names, so "int" and the others are matched
			// here first.
			for (Class<?> p : new Class<?>[] {int.class, long.class, double.class, float.class, short.class, byte.class, boolean.class, char.class, void.class}) {
				if (p.getName().equals(s)) return p;
			}
			return Class.forName(s);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, s);
		} else if (type == File.class) {
			return new File(str);
		} else if (type == URL.class) {
			try {
				return new URL(s);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Not a URL: " + s, e);
			}
		} else if (Date.class.isAssignableFrom(type)) {
			long millis = toMillis(s);
			try {
				return type == Date.class ? new Date(millis) : type.getConstructor(long.class).newInstance(millis);
			} catch (ReflectiveOperationException e) {
				throw new MappingException("Cannot make a " + type.getName() + " from " + s, e);
			}
		}
		try {
			try {
				Method valueOf = type.getMethod("valueOf", String.class);
				// A valueOf whose return type the target cannot hold is ignored, and the String
				// constructor is tried instead.
				if (type.isAssignableFrom(valueOf.getReturnType())) {
					return valueOf.invoke(null, str);
				}
			} catch (NoSuchMethodException e) {
				// try a constructor
			}
			return type.getConstructor(String.class).newInstance(str);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Invalid " + type.getName() + ": " + str, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new MappingException("Cannot convert text to " + type.getName(), e);
		}
	}

	private static long toMillis(String s) {
		try {
			// Text made only of digits is read as milliseconds since the epoch.
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
			for (String p : patterns) {
				// The length decides which pattern is tried: 10 characters only yyyy-MM-dd, 16
				// only the minutes pattern, 19 only the seconds pattern. Parsing uses the default
				// time zone.
				if (s.length() == p.length()) {
					try {
						return new SimpleDateFormat(p).parse(s).getTime();
					} catch (ParseException pe) {
						// try the next
					}
				}
			}
			throw new IllegalArgumentException("Not a date: " + s);
		}
	}

}
