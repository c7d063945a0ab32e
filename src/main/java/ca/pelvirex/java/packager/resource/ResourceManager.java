package ca.pelvirex.java.packager.resource;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import ca.pelvirex.java.util.IOUtil;

/**
 * Finds resources by relative path (html/..., var/..., lib/xsl/...): first the local file (as
 * given, or relative to the working directory), then the packaged copy on the classpath under
 * WEB-INF/, then the classpath as given. So a local file overrides what a jar ships.
 */
public class ResourceManager {
	private static final Logger log = Logger.getLogger(ResourceManager.class);
	public static final String PACKAGED = "WEB-INF/";
	/** Lists, one path a line, the resources packaged beside it under WEB-INF/. */
	public static final String INDEX = PACKAGED + "resources.list";
	/** The local trees getResourceEntries walks, and the one it leaves out. */
	private static final String[] LOCAL_ROOTS = {"html", "var", "lib/xsl"};
	private static final String LOCAL_SKIPPED = "var/cache";

	public static URL getResource(String path) {
		ResourceEntry e = getResourceEntry(path);
		return e == null ? null : e.getLocation();
	}

	/**
	 * The file resource at path, or null; directories are not resources.
	 */
	public static ResourceEntry getResourceEntry(String path) {
		try {
			String rel = relative(path);
			File f = new File(path);
			if (!f.isFile()) f = new File(rel);
			if (f.isFile()) return new ResourceEntry(path, f.toURI().toURL(), true);
			for (String name : new String[] {PACKAGED + rel, rel}) {
				URL u = loader().getResource(name);
				if (u != null && isFile(u)) return new ResourceEntry(path, u, false);
			}
		} catch (IOException e) {
			log.warn("Error looking up resource: " + path, e);
		}
		return null;
	}

	/**
	 * Every match: the local file, then each packaged copy and each classpath copy.
	 */
	public static List<URL> getResources(String path) {
		List<URL> result = new ArrayList<URL>();
		try {
			String rel = relative(path);
			File f = new File(path);
			if (!f.isFile()) f = new File(rel);
			if (f.isFile()) result.add(f.toURI().toURL());
			for (String name : new String[] {PACKAGED + rel, rel}) {
				for (Enumeration<URL> urls = loader().getResources(name); urls.hasMoreElements();) {
					URL u = urls.nextElement();
					if (isFile(u) && !result.contains(u)) result.add(u);
				}
			}
		} catch (IOException e) {
			log.warn("Error looking up resources: " + path, e);
		}
		return result;
	}

	/**
	 * Every resource, by path: the files of the local trees, then those listed in each packaged
	 * index that no local file overrides.
	 */
	public static List<ResourceEntry> getResourceEntries() throws IOException {
		Map<String, ResourceEntry> byPath = new TreeMap<String, ResourceEntry>();
		for (String root : LOCAL_ROOTS) {
			addLocal(new File(root), root, byPath);
		}
		for (Enumeration<URL> indexes = loader().getResources(INDEX); indexes.hasMoreElements();) {
			URL index = indexes.nextElement();
			for (String line : IOUtil.readFromURL(index).split("\n")) {
				String p = line.trim();
				if (p.isEmpty() || p.startsWith("#") || byPath.containsKey(p)) continue;
				byPath.put(p, new ResourceEntry(p, new URL(index, p), false));
			}
		}
		return new ArrayList<ResourceEntry>(byPath.values());
	}

	private static void addLocal(File f, String path, Map<String, ResourceEntry> byPath) throws IOException {
		if (path.equals(LOCAL_SKIPPED)) return;
		if (f.isFile()) {
			byPath.put(path, new ResourceEntry(path, f.toURI().toURL(), true));
		} else {
			File[] children = f.listFiles();
			if (children == null) return;
			for (File c : children) {
				addLocal(c, path + "/" + c.getName(), byPath);
			}
		}
	}

	/**
	 * The resources directly in folder (null for the top).
	 */
	public static List<ResourceItem> getResourceItems(String folder) throws IOException {
		String dir = folder == null ? "" : relative(folder).replaceAll("/+$", "");
		List<ResourceItem> items = new ArrayList<ResourceItem>();
		for (ResourceEntry e : getResourceEntries()) {
			int slash = e.getPath().lastIndexOf('/');
			if ((slash < 0 ? "" : e.getPath().substring(0, slash)).equals(dir)) items.add(e);
		}
		return items;
	}

	/**
	 * The path relative to the working directory, with '/' separators and no leading '/'.
	 */
	static String relative(String path) {
		String p = path.replace('\\', '/');
		String cwd = new File("").getAbsolutePath().replace('\\', '/') + "/";
		if (p.startsWith(cwd)) p = p.substring(cwd.length());
		return p.replaceAll("/{2,}", "/").replaceAll("^/+", "");
	}

	private static boolean isFile(URL u) throws IOException {
		if (u.getProtocol().equals("file")) {
			try {
				return new File(u.toURI()).isFile();
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
		URLConnection conn = u.openConnection();
		return !(conn instanceof JarURLConnection) || !((JarURLConnection) conn).getJarEntry().isDirectory();
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ResourceManager.class.getClassLoader();
	}
}
