package ca.pelvirex.repository.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field's stored values complete what a user types (JSQLFieldCompleter).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSQLComplete {
	/** The prefix must be longer than this; -1 for no minimum. */
	int value() default -1;
}
