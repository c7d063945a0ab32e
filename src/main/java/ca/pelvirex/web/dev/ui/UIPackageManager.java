/*
 * Finds UI packages by name. It first looks at package.xml files under the HTML base _lib
 * directory on disk, then at package.xml entries from ResourceManager. Packages loaded from
 * resource entries are cached by name in an expiring map, so repeat lookups can skip the resource
 * scan. Packages read from disk get their transient fromDir set after parsing. create builds a new
 * package from a directory only when no package with that name can be found.
 */
package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.collection.ExpiringHashMap;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class UIPackageManager
{
	private static final Logger log = LogManager.declareLogger();

	private static Map<String, UIPackage>	resourcePkgByName	= new ExpiringHashMap<String, UIPackage>(
																300000L);

	public static UIPackage get(String packageName)
	{
		UIPackage pkg = null;
		File libDir = new File(ServletRunner.htmlBase() + "/_lib/" + packageName);
		if (libDir.exists())
		{
			File pkgFile = new File(libDir, "package.xml");
			if (pkgFile.exists())
			{
				try
				{
					pkg = (UIPackage) new ClassTransformer(UIPackage.class).from(pkgFile);
					// fromDir is transient and not in the XML, so it must be set here or
					// directory-based methods fail.
					pkg.fromDir = libDir;
				}
				catch (Exception e)
				{
					log.error("Error loading package from: " + pkgFile.getAbsolutePath(), e);
					// A broken package.xml on disk returns null straight away, without trying
					// resource packages.
					return null;
				}
			}
		}

		if (pkg == null)
		{
			pkg = resourcePkgByName.get(packageName);
			if (pkg == null)
			{
				// Every entry loaded before the match is also cached under its own name, so later
				// lookups for those packages hit the cache.
				List<ResourceEntry> entries = getResourcePackageEntries();
				for (ResourceEntry entry : entries)
				{
					try
					{
						UIPackage loaded = loadResourcePackage(entry);
						if (loaded.getName().equals(packageName))
						{
							pkg = loaded;
							break;
						}
					}
					catch (IOException e)
					{
						log.warn("Ignoring error loading package from: " + entry.getLocation(), e);
					}
				}
			}
		}
		if (pkg == null)
			log.warn("No package with name: " + packageName);
		return pkg;
	}

	private static UIPackage loadResourcePackage(ResourceEntry entry)
			throws IOException
	{
		
		UIPackage loaded;
		InputStream pkgIn = entry.getLocation().openStream();
		try
		{
			loaded = (UIPackage) new ClassTransformer(UIPackage.class).from(pkgIn);
			URL loc = entry.getLocation();

			// src is only set when the location path exists as a file on disk. For
			// /work/proj/html/_lib/x/package.xml the folder before /html gives src = proj.
			if (new File(loc.getPath()).exists())
			{
				// set src to the name of the folder containing the html folder
				int pos = loc.getPath().indexOf("/html");
				// With no /html segment, src holds the full location URL text.
				if (pos > -1)
				{
					String val = loc.getPath().substring(0, pos);
					pos = val.lastIndexOf("/");
					if (pos > -1)
						val = val.substring(pos + 1);
					loaded.src = val;
				}
				else
				{
					// not under an html folder, use the full location
					loaded.src = "" + loc;
				}
			}

			resourcePkgByName.put(loaded.getName(), loaded);
		}
		finally
		{
			pkgIn.close();
		}
		return loaded;
	}

	private static List<ResourceEntry> getResourcePackageEntries()
	{
		List<ResourceEntry> results = new ArrayList<ResourceEntry>();
		try
		{
			for (ResourceEntry entry : ResourceManager.getResourceEntries())
			{
				// Keeps package.xml entries whose path contains _lib anywhere. A failure listing
				// entries gives an empty or partial list.
				if (entry.getName().equals("package.xml") )
				{
					String path = entry.getPath();
					if(path.contains("_lib"))
						results.add(entry);
				}
			}
		}
		catch (IOException e)
		{
			log.warn("Error getting entries", e);
		}
		return results;
	}

	/**
	 * Disk packages take precedence, and a resource package is added only if its name is not taken
	 * yet. The result is sorted by name, and an error loading any disk package makes the whole
	 * call return null.
	 */
	public static List<UIPackage> getAll()
	{
		Map<String, UIPackage> pkgByName = new TreeMap<String, UIPackage>();
		File libDir = new File(ServletRunner.htmlBase() + "/_lib/");
		if (libDir.exists())
		{
			for (File pkgDir : libDir.listFiles())
			{
				if (pkgDir.isDirectory())
				{
					File pkgFile = new File(pkgDir, "package.xml");
					if (pkgFile.exists())
						try
						{
							UIPackage pkg = (UIPackage) new ClassTransformer(UIPackage.class).from(pkgFile);
							pkg.fromDir = pkgDir;
							pkgByName.put(pkg.getName(), pkg);
						}
						catch (Exception e)
						{
							log.error("Error loading package from: " + pkgFile.getAbsolutePath(), e);
							return null;
						}
				}
			}
		}

		List<ResourceEntry> entries = getResourcePackageEntries();
		for (ResourceEntry entry : entries)
		{
			try
			{
				UIPackage loaded = loadResourcePackage(entry);
				if (!pkgByName.containsKey(loaded.getName()))
					pkgByName.put(loaded.getName(), loaded);
			}
			catch (IOException e)
			{
				log.warn("Ignoring error loading package from: " + entry.getLocation(), e);
			}
		}

		return new ArrayList<UIPackage>(pkgByName.values());
	}

	/**
	 * Looks up by directory name, so an existing disk or resource package is returned as is. A new
	 * package is refreshed from disk but not saved.
	 */
	public static UIPackage create(File pkgDir)
	{
		UIPackage existing = get(pkgDir.getName());
		if (existing != null)
			return existing;
		UIPackage created = new UIPackage(pkgDir);
		created.refresh();
		return created;
	}
}
