package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A class name, or a comma-separated list of them, each of the required super type.
 */
public class ClassConfigurationEntry extends ConfigurationEntry {

	private static final Logger log = Logger.getLogger(ClassConfigurationEntry.class);

	private Class<?> requiredSuperType;

	private ClassConfigurationEntry() {
	}

	public ClassConfigurationEntry(String name, Class<?> defaultClass, Class<?> requiredSuperType, String description) {
		super(name, defaultClass == null ? null : defaultClass.getName(), description);
		this.requiredSuperType = requiredSuperType;
	}

	/** @return the class, or null when unset */
	public Class<?> getClassValue() throws ClassNotFoundException {
		String v = getStringValue();
		return v == null ? null : Class.forName(v.trim());
	}

	/** The listed classes; unknown names and classes not of the required type are logged and left out. */
	public List<Class<?>> getClassValues() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		String v = getStringValue();
		if (v == null) return classes;
		for (String n : v.split(",")) {
			if (n.trim().length() == 0) continue;
			try {
				Class<?> c = Class.forName(n.trim());
				if (requiredSuperType.isAssignableFrom(c)) {
					classes.add(c);
				} else {
					log.warn(getName() + ": " + c.getName() + " is not a " + requiredSuperType.getName());
				}
			} catch (ClassNotFoundException e) {
				log.warn(getName() + ": no such class: " + n.trim());
			}
		}
		return classes;
	}
}
