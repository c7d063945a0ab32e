package ca.pelvirex.java.file;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

/**
 * Watches one file: a daemon thread polls it and tells the listener when it
 * changes or disappears.
 */
public class FileMonitor {
	private static final Logger log = Logger.getLogger(FileMonitor.class);
	private static final long POLL_MILLIS = 2000;
	private static final List<FileMonitor> monitors = new CopyOnWriteArrayList<FileMonitor>();
	private static Thread poller;

	/** The file's contents or time stamp changed (or it came back). */
	public static class FileChangeEvent extends Event {
		private static final long serialVersionUID = 1L;
	}

	/** The file is gone. */
	public static class FileDeleteEvent extends Event {
		private static final long serialVersionUID = 1L;
	}

	/** The file was renamed; polling cannot tell this from a delete, so it is reported as one. */
	public static class FileRenameEvent extends Event {
		private static final long serialVersionUID = 1L;
	}

	private final Listener listener;
	private final File file;
	private long lastModified;
	private boolean existed;

	private FileMonitor(Listener listener, File file) {
		this.listener = listener;
		this.file = file;
		this.lastModified = file.lastModified();
		this.existed = file.exists();
	}

	public static synchronized FileMonitor createFor(Listener listener, File file) {
		FileMonitor m = new FileMonitor(listener, file);
		monitors.add(m);
		if (poller == null) {
			poller = new Thread("FileMonitor") {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(POLL_MILLIS);
						} catch (InterruptedException e) {
							return;
						}
						for (FileMonitor curr : monitors) {
							curr.check();
						}
					}
				}
			};
			poller.setDaemon(true);
			poller.start();
		}
		return m;
	}

	private void check() {
		boolean exists = file.exists();
		long modified = file.lastModified();
		Event event = null;
		if (existed && !exists) {
			event = new FileDeleteEvent();
		} else if (exists && (!existed || modified != lastModified)) {
			event = new FileChangeEvent();
		}
		existed = exists;
		lastModified = modified;
		if (event == null) return;
		try {
			listener.onEvent(this, event);
		} catch (RuntimeException e) {
			log.warn("Listener failed on change of: " + file, e);
		}
	}
}
