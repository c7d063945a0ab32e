/*
 * Implements the configuration service by passing each lookup and search to static Configuration
 * methods and each write to Configuration's persister. getEntries is the only method with logic of
 * its own: it filters the full entry list by customised state and by a minimum relevance. The
 * static helpers getTypeDisplay and hasChangePermission take class names as strings and resolve
 * them with Class.forName.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.PermissionDeniedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

@Publish
public
class ConfigurationServiceImpl implements ConfigurationService 
{
	private static final Logger log =
		Logger.getLogger(ConfigurationServiceImpl.class);

	public List<ConfigurationEntry> getAllEntries() {
		return Configuration.getAllEntries();
	}
	public List<ConfigurationEntry> getEntriesStartingWith(String matching) {
		return Configuration.getEntries(matching);
	}

	public List<String> getClassNamesWithEntries() {
		return Configuration.getClassesWithEntries();
	}

	public ConfigurationEntry getEntryByName(String name) throws NoSuchEntryException {
		return Configuration.getEntry(name);
	}

	public void updateEntry(ConfigurationEntry e) {
		Configuration.getPersister().write(e);
	}

	/**
	 * Looks the entry up by its full name and then writes it through the persister; an unknown
	 * name throws NoSuchEntryException before anything is written.
	 */
	public void extract(String name) throws NoSuchEntryException 
	{
		ConfigurationEntry e = Configuration.getEntry(name);
		Configuration.getPersister().write(e);
	}
	
	/**
	 * Returns the simple name of the named class, so java.lang.String gives String; if the class
	 * can't be loaded, a warning is logged and the name is returned unchanged.
	 */
	public static String getTypeDisplay(String className)
	{
		try {
			return Class.forName(className).getSimpleName();
		} catch (ClassNotFoundException e) {
			log.warn("Can't resolve class: "+className);
			return className;
		}
	}
	
	public List<ConfigurationEntry> getEntries(Customised c, ConfigurationEntry.Relevance r) 
	{
		List<ConfigurationEntry> results = new ArrayList<ConfigurationEntry>();
		// relIdx becomes r's ordinal among the Relevance values; a null r matches nothing and
		// leaves it at 0, so relevance then excludes no entry.
		int relIdx = 0;
		ConfigurationEntry.Relevance[] pos = ConfigurationEntry.Relevance.values();
		for (int i = 0; i < pos.length; i++)
		{
			if (pos[i] == r) {
				relIdx = i; break;
			}
		}
		List<ConfigurationEntry> all = getAllEntries();
		Iterator<ConfigurationEntry> iter = all.iterator();
		while(iter.hasNext())
		{
			ConfigurationEntry curr = iter.next();
			if (curr.getName().contains("smtp"))
				System.out.println("break");
			boolean add = false;
			if (c == Customised.all) {
				add = true;
			} else if (c == Customised.customised && !curr.isDefault()) {
				add = true;
			} else if (c == Customised.unchanged && curr.isDefault()) {
				add = true;
			}
			
			// Keeps only entries whose relevance is at or after r in declaration order: with r at
			// ordinal 1, an entry at ordinal 0 is dropped even when it passed the customised test.
			// A null c never sets add, so the result is empty.
			add &= curr.getRelevance().ordinal() >= relIdx;
			if (add)
			{
				log.info("added: " + curr.getName() 
						+ " customised: " + !curr.isDefault()
						+ " relevance: " + curr.getRelevance()
				);
				results.add(curr);
			}
			else
			{
				log.info("skipped: " + curr.getName() 
						+ " customised: " + !curr.isDefault()
						+ " relevance: " + curr.getRelevance()						
				);
			}
		}
		return results;
	}

	public List<ConfigurationEntry> searchEntries(String matching) {
		return Configuration.searchEntries(matching);
	}
	
	/**
	 * Unlike updateEntry, this method does not call the persister itself; it only sets the
	 * looked-up entry's value and logs the change.
	 */
	public void setEntry(Class<?> declaringClass, String name, String value)
		throws	PermissionDeniedException, NoSuchEntryException
	{
		ConfigurationEntry cfg = Configuration.getEntry(declaringClass, name);
		cfg.setValue(value);
		log.info("Set: " + cfg.getName() + " to: " + value);
	}

	/**
	 * Can throw ClassNotFoundException for an unknown class name as well as NoSuchEntryException;
	 * the answer comes from the entry's own canChange.
	 */
	public static boolean hasChangePermission(
		String declaringClassName, String name)
		throws NoSuchEntryException, ClassNotFoundException
	{
		Class<?> declaringClass = Class.forName(declaringClassName);
		ConfigurationEntry cfg = Configuration.getEntry(declaringClass, name);
		return cfg.canChange();
	}
	
	public ConfigurationEntry getEntry(Class<?> declaringClass, String name)
		throws	NoSuchEntryException
	{
		return Configuration.getEntry(declaringClass, name);
	}
}
