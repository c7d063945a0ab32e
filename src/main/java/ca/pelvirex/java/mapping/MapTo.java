package ca.pelvirex.java.mapping;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds the annotations that name what a class maps to.
 */
public final class MapTo {
	private MapTo() {
	}

	/**
	 * The XML element name of the class, in place of the one derived from its simple name.
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface XMLMapTo {
		String value();
	}
}
