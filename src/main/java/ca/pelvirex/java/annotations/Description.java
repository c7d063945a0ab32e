/*
 * Annotation, visible at run time, that gives a readable description of a type or field.
 */
package ca.pelvirex.java.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A human-readable description of a type or field.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Description {
	// The description text itself; it has no default, so every use must supply it.
	String value();
}
