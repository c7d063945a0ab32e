package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.repository.util.PersistentObject;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The JSQL mappings of classes, made on first use and kept, and the persistent classes: those
 * listed in the classpath files META-INF/persistent-classes.
 */
public class JSQLMappings {
	private static final Logger log = Logger.getLogger(JSQLMappings.class);
	public static final String LIST = "META-INF/persistent-classes";

	private static final Map<Class<?>, JSQLClassMapping> byClass = new ConcurrentHashMap<Class<?>, JSQLClassMapping>();
	private static List<Class<?>> persistent;

	public static JSQLClassMapping getJSQLMappingQuiet(Class<?> c) {
		JSQLClassMapping m = byClass.get(c);
		if (m == null) {
			m = new JSQLClassMapping(c);
			byClass.put(c, m);
		}
		return m;
	}

	public static ClassMapping getMappingQuiet(Class<?> c) {
		return getJSQLMappingQuiet(c);
	}

	/** The listed persistent classes that are on the classpath. */
	public static synchronized List<Class<?>> getPersistentClasses() {
		if (persistent == null) {
			List<Class<?>> found = new ArrayList<Class<?>>();
			ClassLoader loader = JSQLMappings.class.getClassLoader();
			try {
				for (Enumeration<URL> e = loader.getResources(LIST); e.hasMoreElements();) {
					for (String name : ResourceValue.readNames(e.nextElement())) {
						try {
							found.add(Class.forName(name, false, loader));
						} catch (ClassNotFoundException | LinkageError x) {
							log.debug("Listed persistent class not present: " + name);
						}
					}
				}
			} catch (IOException x) {
				log.error("Cannot read " + LIST, x);
			}
			persistent = found;
		}
		return persistent;
	}

	/** Whether objects of the type (or of some of its subtypes) are stored. */
	public static boolean isStored(Class<?> type) {
		if (type == null || type == Object.class) {
			return false;
		}
		if (PersistentObject.class.isAssignableFrom(type)) {
			return true;
		}
		for (Class<?> p : getPersistentClasses()) {
			if (type.isAssignableFrom(p)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the type is a concrete class without stored subclasses: its key alone finds it. */
	public static boolean isLeaf(Class<?> type) {
		return getStoredClasses(type).equals(List.of(type));
	}

	/**
	 * The concrete classes whose tables hold the objects of the type: the listed ones it is
	 * assignable from, and the type itself when it is concrete.
	 */
	public static List<Class<?>> getStoredClasses(Class<?> type) {
		List<Class<?>> found = new ArrayList<Class<?>>();
		if (!isAbstract(type)) {
			found.add(type);
		}
		for (Class<?> p : getPersistentClasses()) {
			if (type.isAssignableFrom(p) && !isAbstract(p) && !found.contains(p)) {
				found.add(p);
			}
		}
		return found;
	}

	private static boolean isAbstract(Class<?> c) {
		return c.isInterface() || Modifier.isAbstract(c.getModifiers());
	}
}
