/*
 * Declares the published service for reading, searching and changing configuration entries, either
 * by full name or by declaring class plus name. A missing entry raises NoSuchEntryException, and
 * setEntry may also refuse with PermissionDeniedException.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.service.Service;

import java.util.List;

@Publish
public
interface ConfigurationService extends Service 
{
	List<ConfigurationEntry> getAllEntries();
	List<String> getClassNamesWithEntries();
	List<ConfigurationEntry> getEntriesStartingWith(String matching);
	ConfigurationEntry getEntryByName(String name)
		throws NoSuchEntryException;
	void updateEntry(ConfigurationEntry e);
	void extract(String className) throws NoSuchEntryException;
	List<ConfigurationEntry> getEntries(
			Customised where,
			ConfigurationEntry.Relevance where2
	);
	List<ConfigurationEntry> searchEntries(String matching);
	ConfigurationEntry getEntry(Class<?> declaringClass, String name)
		throws	NoSuchEntryException;
	public void setEntry(Class<?> declaringClass, String name, String value)
		throws	PermissionDeniedException, NoSuchEntryException;
	
	/**
	 * Filter for getEntries: every entry, only entries whose value is not the default, or only
	 * entries still at their default.
	 */
	public enum Customised {
		all,
		customised,
		unchanged
	}
}
