/*
 * Finds implementation classes registered in classpath list files under a fixed prefix. read
 * gathers the requested type plus its @Register supertypes, opens each list file for each of them,
 * and loads every named class without initialising it. It keeps only subtypes of the requested
 * type that lack @Deregister, then sorts them by position and name. The result is cached per type,
 * and the other static methods turn it into classes or fresh instances.
 */
package ca.pelvirex.java.resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ca.pelvirex.java.annotations.Deregister;
import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.reflect.ReflectionCache;

/**
 * One registry entry: key is the base type, value the implementing class name. The registry is
 * the classpath files META-INF/services/&lt;base type FQCN&gt;, one class name a line ('#' starts a
 * comment). A type is looked up in its own file and in those of its @Register supertypes; the
 * entries kept are its subtypes without @Deregister, ordered by @Position (default 50), then by
 * class name.
 */
public class ResourceValue {
	private static final Logger log = Logger.getLogger(ResourceValue.class);
	public static final String PREFIX = "META-INF/services/";
	/**
	 * Each requested type is read once; the stored lists are unmodifiable.
	 */
	private static final Map<Class<?>, List<ResourceValue>> cache = new ConcurrentHashMap<Class<?>, List<ResourceValue>>();

	public String key;
	public String value;
	public URL source;
	/**
	 * Transient; filled by the first getValueAsClass call.
	 */
	private transient Class<?> valueClass;

	public ResourceValue(String key, String value, URL source) {
		this.key = key;
		this.value = value;
		this.source = source;
	}

	public Class<?> getValueAsClass() throws IOException {
		if (valueClass == null) {
			try {
				// initialize is false, so static initialisers do not run here.
				valueClass = Class.forName(value, false, loader());
			} catch (ClassNotFoundException | LinkageError e) {
				// LinkageError, e.g. a missing dependency, also becomes IOException, so read can
				// skip the entry instead of failing.
				throw new IOException("Could not load registered class: " + value + " from: " + source, e);
			}
		}
		return valueClass;
	}

	@Override
	public String toString() {
		return key + "=" + value + " (" + source + ")";
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// The context loader comes first; the fallback covers threads that have none.
		return cl != null ? cl : ResourceValue.class.getClassLoader();
	}

	public static List<ResourceValue> loadRegisteredValues(Class<?> type) {
		List<ResourceValue> vals = cache.get(type);
		if (vals == null) {
			// On a miss the registry files are read and the result stored; later calls return that
			// same list.
			vals = read(type);
			cache.put(type, vals);
		}
		return vals;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<Class<T>> loadRegisteredClasses(Class<T> type) {
		List<Class<T>> result = new ArrayList<Class<T>>();
		for (ResourceValue v : loadRegisteredValues(type)) {
			// valueClass is already set here, because read keeps only entries whose
			// getValueAsClass succeeded.
			result.add((Class<T>) v.valueClass);
		}
		return result;
	}

	/**
	 * A new instance of each registered concrete class; those that fail are logged and left out.
	 */
	public static <T> List<T> instantiateValues(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Class<T> c : loadRegisteredClasses(type)) {
			// Interfaces and abstract classes cannot be constructed, so they are skipped rather
			// than logged.
			if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) continue;
			try {
				// construct(true) lets non-public no-arg constructors be used.
				result.add(ReflectionCache.getCache(c).construct(true));
			} catch (InstantiationException e) {
				log.warn("Error instantiating registered: " + c.getName(), e);
			}
		}
		return result;
	}

	public static <T> List<T> loadRegisteredInstances(Class<T> type) {
		return instantiateValues(type);
	}

	private static List<ResourceValue> read(Class<?> type) {
		// The requested type comes first, then registered supertypes in discovery order, with no
		// duplicates.
		Set<Class<?>> bases = new LinkedHashSet<Class<?>>();
		bases.add(type);
		addRegisteredSupertypes(type, bases);
		List<ResourceValue> found = new ArrayList<ResourceValue>();
		// A class named in several files or under several bases is kept once, with the first key
		// and source seen.
		Set<String> seen = new LinkedHashSet<String>();
		for (Class<?> base : bases) {
			try {
				Enumeration<URL> urls = loader().getResources(PREFIX + base.getName());
				while (urls.hasMoreElements()) {
					URL u = urls.nextElement();
					for (String name : readNames(u)) {
						if (!seen.add(name)) continue;
						ResourceValue v = new ResourceValue(base.getName(), name, u);
						try {
							Class<?> c = v.getValueAsClass();
							// A supertype's file can list siblings; e.g. base Bar lists
							// implementations of Foo and of others, and only those assignable to
							// the requested Foo are kept.
							if (type.isAssignableFrom(c) && !c.isAnnotationPresent(Deregister.class)) found.add(v);
						} catch (IOException e) {
							log.warn("Skipping registry entry: " + v, e);
						}
					}
				}
			} catch (IOException e) {
				// A failure on one base's files does not stop the others.
				log.warn("Error reading registry for: " + base.getName(), e);
			}
		}
		// E.g. positions 10 "b.X", 50 "a.Y", 50 "c.Z" sort as X, Y, Z.
		found.sort(Comparator.comparingInt((ResourceValue v) -> position(v.valueClass)).thenComparing(v -> v.value));
		return Collections.unmodifiableList(found);
	}

	private static void addRegisteredSupertypes(Class<?> c, Set<Class<?>> bases) {
		List<Class<?>> supers = new ArrayList<Class<?>>(List.of(c.getInterfaces()));
		if (c.getSuperclass() != null) supers.add(c.getSuperclass());
		for (Class<?> s : supers) {
			// Only annotated supertypes become bases, but the search goes on through unannotated
			// ones; it stops at the top of the hierarchy, where getSuperclass is null.
			if (s.isAnnotationPresent(Register.class)) bases.add(s);
			addRegisteredSupertypes(s, bases);
		}
	}

	private static int position(Class<?> c) {
		Position p = c.getAnnotation(Position.class);
		return p != null ? p.value() : 50;
	}

	/** The names in a list file: one a line, '#' starting a comment. */
	public static List<String> readNames(URL u) throws IOException {
		List<String> names = new ArrayList<String>();
		// try-with-resources closes the stream even when reading fails.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				int hash = line.indexOf('#');
				// E.g. "com.x.Impl # note" becomes "com.x.Impl"; a line holding only a comment
				// ends up empty and is skipped.
				if (hash >= 0) line = line.substring(0, hash);
				line = line.trim();
				if (!line.isEmpty()) names.add(line);
			}
		}
		return names;
	}
}
