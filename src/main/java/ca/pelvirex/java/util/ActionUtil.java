package ca.pelvirex.java.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Desktop actions.
 */
public class ActionUtil {
	private static final Logger log = Logger.getLogger(ActionUtil.class);

	/**
	 * Opens the URL in the desktop browser, where there is one.
	 */
	public static void browse(String url) {
		try {
			if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
				log.warn("No desktop browser to open: " + url);
				return;
			}
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			log.warn("Could not open: " + url, e);
		}
	}
}
