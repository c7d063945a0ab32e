/*
 * Checks the registry for the @Register interface Plugin, read from a services file. Classes come
 * ordered by @Position and then by simple name, and a @Deregister class is dropped. Asking for
 * SubPlugin narrows Plugin's entries to those implementing it. Instantiating skips the abstract
 * class.
 */
package ca.pelvirex.java.resource;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ca.pelvirex.java.annotations.Deregister;
import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.annotations.Register;

/**
 * The registry file for Plugin is in src/test/resources/META-INF/services.
 */
public class ResourceValueTest {
	@Register
	public interface Plugin {
	}

	/** Not registered itself: asked for, it gets the entries of Plugin that implement it. */
	public interface SubPlugin extends Plugin {
	}

	public static class Zeta implements Plugin {
	}

	public static class Alpha implements SubPlugin {
	}

	@Position(10)
	public static class First implements Plugin {
	}

	@Position(70)
	public static class Last implements Plugin {
	}

	public static abstract class Abstract implements SubPlugin {
	}

	@Deregister
	public static class Dropped implements Plugin {
	}

	/**
	 * Classes and instances both map to simple names, so loaded classes and instantiated values
	 * compare against the same lists.
	 */
	private static List<String> names(List<?> l) {
		List<String> r = new ArrayList<String>();
		for (Object o : l) {
			r.add((o instanceof Class ? (Class<?>) o : o.getClass()).getSimpleName());
		}
		return r;
	}

	@Test
	public void registryKeepsSubtypesOrderedByPositionThenNameWithoutDeregistered() {
		// Classes without @Position fall between positions 10 and 70, sorted by name: Abstract,
		// Alpha, Zeta.
		assertEquals(Arrays.asList("First", "Abstract", "Alpha", "Zeta", "Last"), names(ResourceValue.loadRegisteredClasses(Plugin.class)));
		assertEquals(Arrays.asList("First", "Alpha", "Zeta", "Last"), names(ResourceValue.instantiateValues(Plugin.class)));
		assertEquals(Arrays.asList("Abstract", "Alpha"), names(ResourceValue.loadRegisteredClasses(SubPlugin.class)));
		assertEquals(Arrays.asList("Alpha"), names(ResourceValue.instantiateValues(SubPlugin.class)));
		// The entry found for SubPlugin carries Plugin's name as its key, since SubPlugin has no
		// registry of its own.
		assertEquals(Plugin.class.getName(), ResourceValue.loadRegisteredValues(SubPlugin.class).get(0).key);
	}
}
