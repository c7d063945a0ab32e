package ca.pelvirex.web.cache;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Links one dependency file to the cache files derived from it. The public fields and the
 * no-argument constructor let ClassTransformer store it; mgr is not stored.
 */
public class CacheEntry implements Listener {

	private static final Logger log = Logger.getLogger(CacheEntry.class);
	
	transient CacheDirectoryManager mgr;
	
	public File dep;
	public long depStamp;
	
	public List<File> cacheFiles = new ArrayList<File>();
	
	protected CacheEntry() {
		// for serialization tools
	}
	
	public CacheEntry(CacheDirectoryManager mgr, File dep) {
		this.mgr = mgr;
		this.dep = dep;
		this.depStamp = dep.lastModified();
	}
	
	public boolean init() {

		// early check to see if this might be stale
		if (!dep.exists()) {
			log.info("invalidating: "+dep.getAbsolutePath()+" as it no longer exists.");
			remove();
			return false;
		}
		// The dependency changed since its stamp was taken: its cache files are removed.
		if (dep.lastModified() > this.depStamp) {
			log.info("invalidating: "+dep.getAbsolutePath()+" as is newer than previously known (" + dep.lastModified()+">"+this.depStamp+")");
			remove();
			return false;
		}
		for (File curr: new ArrayList<File>(cacheFiles)) {
			if (!curr.exists()) {
				cacheFiles.remove(curr);
			}
		}
		
		FileMonitor.createFor(this, dep);
		
		return true;
	}
	
	public void remove() {

		for (File curr: cacheFiles) {
			if (curr.exists())
				curr.delete();
		}
		
	}

	@Override
	public boolean onEvent(Object notifier, Event event) {
		
		if (!(event instanceof FileMonitor.FileChangeEvent
				|| event instanceof FileMonitor.FileDeleteEvent
				|| event instanceof FileMonitor.FileRenameEvent)) {
			// not interested - it's reported but
			// contents have not been changed
			return true;
		}
		
		// After a delete, dep no longer exists, so only events that leave dep in place lead to
		// invalidation.
		if (dep.exists()) {
			// call back
			log.info("Invalidating " + dep.getAbsolutePath() + " due to " + event.getClass().getSimpleName());
			mgr.invalidate(dep);
		}
		
		return true;
	}
	
}
