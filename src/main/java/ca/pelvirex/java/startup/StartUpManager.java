package ca.pelvirex.java.startup;

import org.apache.log4j.Logger;

/**
 * Told by each servlet when it is initialized; only the first call counts.
 */
public final class StartUpManager {

	private static final Logger log = Logger.getLogger(StartUpManager.class);
	private static boolean started;

	private StartUpManager() {
	}

	public static synchronized void notifyStartup() {
		if (started) return;
		started = true;
		log.info("Started up.");
	}
}
