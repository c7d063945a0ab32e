package ca.pelvirex.java.mapping;

import java.util.List;

/**
 * The mapping of one class: its mapped fields in declaration order, superclass fields first.
 */
public interface ClassMapping {
	Class<?> getMappedClass();

	/** Null when no field of that Java name is mapped. */
	FieldMapping getFieldMapping(String fieldName);

	List<FieldMapping> getFieldMappings();
}
