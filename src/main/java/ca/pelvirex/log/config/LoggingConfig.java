/*
 * Holds the parsed logging setup (root category, categories and appenders) as a lazily loaded
 * single instance. The first getConfiguration call reads the file that LogManager reports, keeps
 * only the content of the log4j:configuration element, wraps it in a logging-config element and
 * maps the result onto this class with ClassTransformer.
 */
package ca.pelvirex.log.config;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public
class LoggingConfig {
	private static Logger log = Logger.getLogger(LoggingConfig.class);
	/**
	 * Stays null when no configuration file exists; getConfiguration then returns null and tries
	 * to load again on the next call.
	 */
	private static LoggingConfig config;
	
	private List<Appender> appenders = new ArrayList<Appender>();
	private List<Category> categories = new ArrayList<Category>();
	private Category root = null;

	protected LoggingConfig() { }

	public Category getRootCategory() {
		return root;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public List<Appender> getAppenders() {
		return appenders;
	}

	public void setAppenders(List<Appender> appenders) {
		this.appenders = appenders;
	}
	
	public String toString()
	{
		String categoriesStr = "";
		Iterator<Category> i = categories.iterator();
		while (i.hasNext()) {
			categoriesStr += 
				i.next() + (i.hasNext() ? ", " : "");
		}
		
		String appendersStr = "";
		Iterator<Appender> i1 = appenders.iterator();
		while (i1.hasNext()) {
			appendersStr += 
				i1.next() + (i1.hasNext() ? ", " : "");
		}
		
		return 
			"root: " + root + "\n"
			+ "categories: " + categoriesStr + "\n"
			+ "appenders: " + appendersStr;
	}
	
	public static LoggingConfig getConfiguration() 
		throws IOException, TransformerException
	{
		if (config == null)
		{
			reloadConfiguration();
		}
		return config;
	}

	private static void reloadConfiguration() 
		throws IOException, TransformerException
	{
		File configFile = LogManager.getConfigurationFile();
		if (configFile != null && configFile.exists())
		{
			String cfg = IOUtil.readFromFile(configFile);
			// Example: for a file holding a log4j:configuration element with attributes around
			// content X, the text after that opening tag's closing > up to the end tag, which is
			// X, is kept.
			int pos1 = cfg.indexOf("<log4j:configuration");
			int pos2 = cfg.indexOf("</log4j:configuration>");
			if (pos1 != -1 && pos2 != -1)
			{
				// the configuration's content, without the file's XML declaration and DOCTYPE
				cfg = "<logging-config>\n"
					+ cfg.substring(cfg.indexOf(">", pos1) + 1, pos2)
					+ "\n</logging-config>";
				config = (LoggingConfig)
					new ClassTransformer(LoggingConfig.class).from(
						new StringReader(cfg)
					)
				;
			}
			else
			{
				// A file missing either tag is rejected with IOException, and config keeps its
				// earlier value.
				throw new IOException(
					"Invalid logging file: "
					+ configFile.getAbsolutePath()
					+ ".  expected <log4j:configuration>...</log4j:configuration>"
				);
			}
		}
		else
		{
			log.warn(
				"No known configuration file.  Was "
				+ "org.pelvirex.log.LogManager used to init logging?"
			);
		}
	}
}
