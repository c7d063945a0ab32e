/*
 * Keeps every registered configuration entry in a map sorted by key, and owns the one persister
 * that stores their values. Entries add themselves through register when they are built. Lookups
 * by key, prefix, declaring class or search text read the map under the class lock and return new
 * lists. getEntry can load the class named in a key, and that class's static initializer then
 * registers its entries.
 */
package ca.pelvirex.java.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The registry of configuration entries, by key, and the store of their values, which is the
 * folder etc/config under the working directory (user.dir at first use).
 */
public final class Configuration {

	private static final Map<String, ConfigurationEntry> entries = new TreeMap<String, ConfigurationEntry>();
	private static ConfigurationPersister persister;

	private Configuration() {
	}

	static synchronized void register(ConfigurationEntry e) {
		entries.put(e.getName(), e);
	}

	static synchronized ConfigurationEntry find(String fullName) {
		return entries.get(fullName);
	}

	public static synchronized List<ConfigurationEntry> getAllEntries() {
		return new ArrayList<ConfigurationEntry>(entries.values());
	}

	public static synchronized List<ConfigurationEntry> getEntries(String prefix) {
		List<ConfigurationEntry> found = new ArrayList<ConfigurationEntry>();
		for (ConfigurationEntry e : entries.values()) {
			// Matching is a plain startsWith, so the prefix "a.B" also matches the entries of a
			// class named a.Bc.
			if (e.getName().startsWith(prefix)) found.add(e);
		}
		return found;
	}

	public static synchronized List<String> getClassesWithEntries() {
		TreeSet<String> names = new TreeSet<String>();
		for (ConfigurationEntry e : entries.values()) {
			names.add(e.declaringClass);
		}
		return new ArrayList<String>(names);
	}

	public static synchronized List<ConfigurationEntry> searchEntries(String matching) {
		// The search ignores case: the query, the name and the description are all lower-cased
		// before contains is checked.
		String m = matching.toLowerCase();
		List<ConfigurationEntry> found = new ArrayList<ConfigurationEntry>();
		for (ConfigurationEntry e : entries.values()) {
			if (e.getName().toLowerCase().contains(m)
					|| (e.getDescription() != null && e.getDescription().toLowerCase().contains(m))) {
				found.add(e);
			}
		}
		return found;
	}

	/** Initializes the class named in the key first, so that its entries exist. */
	public static ConfigurationEntry getEntry(String fullName) throws NoSuchEntryException {
		ConfigurationEntry e = find(fullName);
		// For example, "x.Y.size" splits at the last dot into the class x.Y, which Class.forName
		// loads and initializes.
		int dot = fullName.lastIndexOf('.');
		if (e == null && dot > 0) {
			try {
				Class.forName(fullName.substring(0, dot));
			} catch (ClassNotFoundException x) {
				throw new NoSuchEntryException(fullName);
			}
			e = find(fullName);
		}
		// A key with no dot, or a loaded class that declares no such entry, ends here.
		if (e == null) throw new NoSuchEntryException(fullName);
		return e;
	}

	public static ConfigurationEntry getEntry(Class<?> declaringClass, String name) throws NoSuchEntryException {
		return getEntry(declaringClass.getName() + "." + name);
	}

	/**
	 * Created once under the class lock, so every entry reads and writes through the same
	 * persister.
	 */
	public static synchronized ConfigurationPersister getPersister() {
		if (persister == null) {
			persister = new ConfigurationPersister(new File(System.getProperty("user.dir"), "etc/config"));
		}
		return persister;
	}
}
