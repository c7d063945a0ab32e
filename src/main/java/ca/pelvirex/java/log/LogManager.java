package ca.pelvirex.java.log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Loggers and the logging set-up: etc/logging.xml under the working directory, where it exists.
 */
public class LogManager {
	public static final String CONFIG_FILE = "etc/logging.xml";
	private static File configFile;

	static {
		// Every program that takes its loggers here logs as etc/logging.xml says, whether or not it
		// is an Application.
		loadLogging();
	}

	/**
	 * The logger of the calling class.
	 */
	public static Logger declareLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c);
	}

	/**
	 * Configures log4j once, from etc/logging.xml if it exists, else with the basic console set-up.
	 */
	public static synchronized void loadLogging() {
		if (configFile != null) return;
		File f = new File(CONFIG_FILE);
		if (f.exists()) {
			DOMConfigurator.configure(f.getPath());
			configFile = f;
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}

	/**
	 * The file logging was configured from: the one loadLogging used, else etc/logging.xml (which
	 * the servlets configure from); null if there is none.
	 */
	public static File getConfigurationFile() {
		if (configFile != null) return configFile;
		File f = new File(CONFIG_FILE);
		return f.exists() ? f : null;
	}

	public static LogConfiguration getConfiguration() throws IOException {
		return new LogConfiguration();
	}

	/**
	 * The running log4j set-up.
	 */
	public static class LogConfiguration {
		/**
		 * The path of the root logger's first file appender.
		 */
		public String getLogFile() throws IOException {
			for (Enumeration<?> e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();) {
				Appender a = (Appender) e.nextElement();
				if (a instanceof FileAppender && ((FileAppender) a).getFile() != null) return ((FileAppender) a).getFile();
			}
			throw new IOException("No file appender on the root logger");
		}
	}
}
