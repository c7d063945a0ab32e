package ca.pelvirex.web.cache;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Use a CacheDirectoryManager to monitor for changes in directories 
 * and if a change is detected, file a list of all the cached files 
 * that are to be deleted
 * 
 *
 */
public class CacheDirectoryManager {

	private static final Logger log = Logger.getLogger(CacheDirectoryManager.class);
	
	private final File cacheDir;
	
	/**
	 * Keyed by dependency file. Each entry holds every cache file that must be removed when that
	 * dependency changes.
	 */
	Map<File, CacheEntry> cachedFilesByDependency = new HashMap<File, CacheEntry>();

	/**
	 * Create a CacheDirectoryMonitor for the given cache directory.  The given 
	 * cacheDir must exist, and it must be a directory.
	 * @param cacheDir
	 */
	public CacheDirectoryManager(File cacheDir) {
		
		this.cacheDir = cacheDir;
		
		loadCache();
		
		// Writes the map to .cache at JVM exit so that entries survive a restart.
		Runtime.getRuntime().addShutdownHook(new SaveThread());
		
	}
	
	private void loadCache() {
		// Loads only into an empty map.
		if (cachedFilesByDependency.size() > 0) return;
		
		
		File cacheFile = new File(cacheDir, ".cache");
		if (cacheFile.exists()) {
			try {
				@SuppressWarnings("unchecked")
				List<CacheEntry> entries = (List<CacheEntry>)new ClassTransformer(new ArrayList<CacheEntry>().getClass()).from(cacheFile);
				for (CacheEntry entry: entries) {
					// mgr is transient, so it must be set before init. init registers a file
					// monitor whose events call back into this manager.
					entry.mgr = this;
					if (entry.init()) {
						cachedFilesByDependency.put(entry.dep, entry);
					}
				}
			} catch (Exception e) {
				log.warn("Error reading from cache file: "+cacheFile.getAbsolutePath()+".  Clearing cache.",e);
				// An unreadable index removes the whole cache directory instead of keeping partly
				// loaded entries.
				IOUtil.deleteDir(cacheDir);
			}
		}		
	}

	private void saveCache() {
		List<CacheEntry> ary = new ArrayList<CacheEntry>(cachedFilesByDependency.values());
		
		File saveFile = new File(cacheDir, ".cache");
		try {
			new ClassTransformer(ary).to(saveFile);
		} catch (Exception e) {
			// Without a saved index these files could not be matched to their dependencies on the
			// next load, so they are deleted.
			log.warn("Error saving to: "+saveFile.getAbsolutePath()+".  Deleting cached files.");
			for (CacheEntry curr: ary) {
				for (File currF: curr.cacheFiles) {
					if (currF.exists()) {
						currF.delete();
					}
				}
			}
		}		
	}
	
	/**
	 * Add a cache entry.  A file monitor is setup which will listen for 
	 * changes to depFile.  When the file changes all files associated with 
	 * this cache entry will be erased.
	 * 
	 * @param depFile
	 * @param cacheFile
	 */
	public CacheEntry addMonitor(File depFile, File cacheFile) {

		CacheEntry entry = cachedFilesByDependency.get(depFile);
		if (entry != null) {
			if (!entry.cacheFiles.contains(cacheFile)) {
				entry.cacheFiles.add(cacheFile);
			}
			return entry;
		} else {
			entry = new CacheEntry(this, depFile);
			entry.cacheFiles.add(cacheFile);
			// Returns null if the dependency is missing. In that case init also deletes the cache
			// file just added.
			if (entry.init()) {
				cachedFilesByDependency.put(depFile, entry);
				return entry;
			}
		}
		
		return null;
	}

	public CacheEntry addMonitor(URL currURL, File cacheFile) {
	
		CacheEntry ret = null;
		
		// For jar:file:/x/a.jar!/p/q.xsl, dropping the 9-character prefix and cutting at ! gives
		// /x/a.jar as the monitored file.
		if (currURL.toString().startsWith("jar:file:")) {
			
			String jarPath = currURL.toString().substring(9);
			// drop the entry part of the jar url to get at the jar file itself
			int bangPos = jarPath.indexOf("!");
			if (bangPos > -1) jarPath = jarPath.substring(0, bangPos);
			File curr = new File(jarPath);
			if (curr.exists()) ret = addMonitor(curr, cacheFile);

		} else {
			
			File curr = new File(currURL.getPath());
			if (curr.exists()) ret = addMonitor(curr, cacheFile);
			
		}
		
		if (ret == null) {
			log.warn("Can't monitor url: "+currURL);
		} else {
			// The index is rewritten after every successful add, not only at shutdown.
			saveCache();
		}

		return ret;
	}
	
	/**
	 * Invalidate all cache entries associated with any change to the given file.  
	 * Delete those cache entries
	 * 
	 * @param depFile
	 * @return true if an invalidation occurs, otherwise false
	 */
	public boolean invalidate(File depFile) {

		CacheEntry entry = cachedFilesByDependency.remove(depFile);
		if (entry != null) {
			entry.remove();
			return true;
		}
		
		return false;
	}
	
	public class SaveThread extends Thread {
		@Override
		public void run() {
			saveCache();
		}
	}
	
}
