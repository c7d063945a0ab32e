package ca.pelvirex.java.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stores entry values, one properties file per declaring class ({@code <class name>.properties},
 * short name = value), each read when first needed.
 */
public class ConfigurationPersister {

	private static final Logger log = Logger.getLogger(ConfigurationPersister.class);

	private final File dir;
	private final Map<String, Properties> byClass = new HashMap<String, Properties>();

	ConfigurationPersister(File dir) {
		this.dir = dir;
	}

	synchronized String read(ConfigurationEntry e) {
		return load(e.declaringClass).getProperty(e.name);
	}

	/** Stores the entry's value at once (a null value removes it). */
	public synchronized void write(ConfigurationEntry e) {
		Properties p = load(e.declaringClass);
		if (e.value == null) {
			p.remove(e.name);
		} else {
			p.setProperty(e.name, e.value);
		}
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file(e.declaringClass))) {
			p.store(out, "Configuration of " + e.declaringClass);
		} catch (IOException x) {
			log.error("Could not store " + e, x);
		}
		// An entry sent through the service is a copy: the registered one takes its value.
		ConfigurationEntry registered = Configuration.find(e.getName());
		if (registered != null) registered.value = e.value;
	}

	private File file(String declaringClass) {
		return new File(dir, declaringClass + ".properties");
	}

	private Properties load(String declaringClass) {
		Properties p = byClass.get(declaringClass);
		if (p == null) {
			p = new Properties();
			File f = file(declaringClass);
			if (f.exists()) {
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				} catch (IOException x) {
					log.error("Could not read " + f, x);
				}
			}
			byClass.put(declaringClass, p);
		}
		return p;
	}
}
