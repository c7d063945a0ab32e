/*
 * Gathers choices for editing a menu item: each file under the servlet HTML base as a path
 * relative to it, each permission name from the security store, and a descriptor for each
 * registered MenuPlugin class, sorted by class name. The no-argument constructor collects all of
 * this; the other constructor also keeps the item being edited.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MenuItemBundle {

	/**
	 * Pairs a plugin class with its Description annotation text; desc stays null when the
	 * annotation is absent.
	 */
	public class PluginDescriptor {
		final Class<?> plugClass;
		String desc;

		public PluginDescriptor(Class<?> curr) {
			plugClass = curr;
			if (curr.isAnnotationPresent(Description.class))
				desc = curr.getAnnotation(Description.class).value();
		}
	}

	private static final File ROOT = new File(ServletRunner.htmlBase());
	public Set<String> files = new TreeSet<String>();
	public Set<String> permissions = new TreeSet<String>();
	private MenuItemImpl item;
	private final List<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>();

	public MenuItemBundle() {
		discoverFiles(ROOT);
		List<? extends Permission> p = Security.getStore().getPermissions();
		for (Permission curr : p) {
			permissions.add(curr.toString());
		}
		// Load the plugin classes.
		List<Class<MenuPlugin>> plugClasses = ResourceValue
				.loadRegisteredClasses(MenuPlugin.class);
		// Keying a TreeMap by class name gives the plugins a stable alphabetical order, and
		// classes with the same name collapse to one entry.
		Map<String, Class<?>> sortedClasses = new TreeMap<String, Class<?>>();
		for (Class<?> curr : plugClasses)
			sortedClasses.put(curr.getName(), curr);
		for (Class<?> curr : sortedClasses.values())
			plugins.add(new PluginDescriptor(curr));
	}

	public MenuItemBundle(MenuItemImpl item) {
		this();
		this.item = item;
	}

	private void discoverFiles(File currDir) {
		File[] fileAry = currDir.listFiles();
		// Missing or unreadable directory
		if (fileAry == null)
			return;
		for (int i = 0; i < fileAry.length; i++) {
			File curr = fileAry[i];
			String name = curr.getName();
			// Excluded entries are neither listed nor descended into.
			if (name.equals(".") || name.equals("..") || name.equals("CVS")
					|| name.endsWith("~"))
				continue;
			// Stored paths drop the ROOT prefix, so /srv/html/a/b.html under the root /srv/html is
			// kept as /a/b.html, with its leading separator.
			if (curr.isDirectory())
				discoverFiles(curr);
			else
				files.add(curr.getAbsolutePath().substring(
						ROOT.getAbsolutePath().length()));
		}
	}

}
