/*
 * Builds an XMLClassMapping for a class on its first request and returns that stored mapping to
 * later callers through the one shared instance.
 */
package ca.pelvirex.xml.mapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The XML mappings of classes, made on first use and kept.
 */
public class XMLMappings {
	private static final XMLMappings instance = new XMLMappings();
	/**
	 * Concurrent map, so readers and writers need no lock.
	 */
	private final Map<Class<?>, XMLClassMapping> byClass = new ConcurrentHashMap<Class<?>, XMLClassMapping>();

	public static XMLMappings getInstance() {
		return instance;
	}

	public XMLClassMapping getClassMapping(Class<?> c) {
		XMLClassMapping m = byClass.get(c);
		if (m == null) {
			m = new XMLClassMapping(c);
			byClass.put(c, m);
		}
		return m;
	}
}
