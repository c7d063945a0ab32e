package ca.pelvirex.java.spec.argument;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * One named argument (a command-line option, a method parameter or a class field). The first name is
 * the primary name; the instance value is this application's default.
 */
public class Argument {

	private String[] names;
	private String description;
	private Class<?> type;
	private Class<?> containedClass;
	private boolean optional;
	private boolean unary;
	private String instanceValue;

	protected Argument() {
	}

	public Argument(String[] names, String description, Type type) {
		this.names = names;
		this.description = description;
		this.type = rawClass(type);
		if (this.type.isArray()) {
			containedClass = this.type.getComponentType();
		} else if (type instanceof ParameterizedType && Collection.class.isAssignableFrom(this.type)) {
			containedClass = rawClass(((ParameterizedType) type).getActualTypeArguments()[0]);
		}
	}

	static Class<?> rawClass(Type t) {
		if (t instanceof Class) return (Class<?>) t;
		if (t instanceof ParameterizedType) return rawClass(((ParameterizedType) t).getRawType());
		return Object.class;
	}

	/** Checks a value given on the command line; subclasses refuse what they cannot use. */
	protected void check(String value) throws ArgumentException {
	}

	public void setInstanceValue(String value) {
		this.instanceValue = value;
	}

	public void setIsOptional() {
		optional = true;
	}

	/** A switch: takes no value and is never required. */
	public void setIsUnary() {
		unary = true;
	}

	public void setIsSingleton() {
		unary = true;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isUnary() {
		return unary;
	}

	public boolean isRequired() {
		return !optional && !unary && instanceValue == null;
	}

	/** True only when the argument was given, not when its instance value stands in. */
	public boolean isProvided(ArgumentContext ctx) {
		return ctx.getArgValue(this) != null;
	}

	public String getValueAsString(ArgumentContext ctx) {
		ArgumentValue v = ctx.getArgValue(this);
		if (v == null) return instanceValue;
		return v.getValue() == null ? null : v.getValue().toString();
	}

	public String getStringValue(ArgumentContext ctx) {
		return getValueAsString(ctx);
	}

	public String getPrimaryName() {
		return names[0];
	}

	public String[] getNames() {
		return names;
	}

	public String getDescription() {
		return description;
	}

	public String getInstanceValue() {
		return instanceValue;
	}

	public Class<?> getType() {
		return type;
	}

	public boolean isCollection() {
		return type.isArray() || Collection.class.isAssignableFrom(type);
	}

	public Class<?> getContainedClass() {
		return containedClass;
	}
}
