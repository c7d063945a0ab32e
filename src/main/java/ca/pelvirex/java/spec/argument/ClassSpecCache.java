/*
 * Builds each ClassSpecification lazily and keeps it in a static map. The method is synchronized,
 * so concurrent first calls build only one.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.spec.SpecificationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ClassSpecification per class.
 */
public final class ClassSpecCache {

	private static final Map<Class<?>, ClassSpecification> specs = new HashMap<Class<?>, ClassSpecification>();

	private ClassSpecCache() {
	}

	public static synchronized ClassSpecification getSpecification(Class<?> type) throws SpecificationException {
		ClassSpecification spec = specs.get(type);
		// If construction throws, nothing is cached and the next call tries again.
		if (spec == null) {
			spec = new ClassSpecification(type);
			specs.put(type, spec);
		}
		return spec;
	}
}
