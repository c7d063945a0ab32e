package ca.pelvirex.java.mapping;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * One mapped field of a class: its value is read and written through get and set.
 */
public interface FieldMapping {
	/** The Java field name. */
	String getName();

	/** The declaring class and field name, for messages. */
	String getFullName();

	Class<?> getTypeAsClass();

	/** May be null for a mapping that is not backed by a field. */
	Field getField();

	boolean isCollection();

	Object get(Object instance) throws IllegalAccessException, InvocationTargetException;

	void set(Object instance, Object value) throws IllegalAccessException, InvocationTargetException;
}
