package ca.pelvirex.java.config;

import java.util.List;

import org.apache.log4j.Logger;

import ca.pelvirex.security.Security;

/**
 * A setting, declared as a static field of the class it configures. Its key is
 * {@code <declaring class>.<name>}; its value is the system property of that key if set, else the
 * stored value (etc/config/), else the default. A value "${key}" stands for the value of that entry.
 */
public abstract class ConfigurationEntry {

	private static final Logger log = Logger.getLogger(ConfigurationEntry.class);

	/** From least to most relevant. */
	public enum Relevance {
		Rare,
		Uncommon,
		Common
	}

	String declaringClass;
	String name;
	private String description;
	private String defaultValue;
	String value;
	private Relevance relevance = Relevance.Uncommon;
	private boolean requiresPermission;
	private List<String> possibleValues;

	protected ConfigurationEntry() {
	}

	/** Registers the entry under the class whose static initializer creates it. */
	protected ConfigurationEntry(String name, String defaultValue, String description) {
		this.declaringClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(c -> !ConfigurationEntry.class.isAssignableFrom(c)).findFirst())
				.get().getName();
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
		this.value = Configuration.getPersister().read(this);
		Configuration.register(this);
	}

	/** The full key: declaring class name, a dot, the short name. */
	public String getName() {
		return declaringClass + "." + name;
	}

	public String getDescription() {
		return description;
	}

	public String getStringValue() {
		String v = System.getProperty(getName());
		if (v == null) v = value;
		if (v == null) v = defaultValue;
		if (v != null && v.startsWith("${") && v.endsWith("}")) {
			String ref = v.substring(2, v.length() - 1);
			try {
				return Configuration.getEntry(ref).getStringValue();
			} catch (NoSuchEntryException e) {
				log.warn(getName() + " refers to an unknown entry: " + ref);
				return null;
			}
		}
		return v;
	}

	/** Sets and stores the value (null goes back to the default). */
	public void setValueAsString(String v) {
		value = v;
		Configuration.getPersister().write(this);
	}

	/** Sets the value for a user, who must be allowed to change it. */
	public void setValue(String v) {
		if (!canChange()) throw new SecurityException("Not allowed to change: " + getName());
		setValueAsString(v);
	}

	/** True when neither a stored value nor a system property replaces the default. */
	public boolean isDefault() {
		return value == null && System.getProperty(getName()) == null;
	}

	public boolean assigned() {
		return getStringValue() != null;
	}

	/** A value that stands for this entry's value, to be used as another entry's default. */
	public String reference() {
		return "${" + getName() + "}";
	}

	public void requiresChangePermission() {
		requiresPermission = true;
	}

	/** Entries that require the change permission may be changed by users holding it. */
	public boolean canChange() {
		return !requiresPermission || Security.hasPermission(Security.declarePermission(ConfigurationEntry.class, "change"));
	}

	public Relevance getRelevance() {
		return relevance;
	}

	public ConfigurationEntry setLevel(Relevance r) {
		relevance = r;
		return this;
	}

	public void setPossibleValues(List<String> values) {
		possibleValues = values;
	}

	@Override
	public String toString() {
		return getName();
	}
}
