package ca.pelvirex.java.util;

/**
 * Class name helpers.
 */
public class ClassUtil {

	/**
	 * The name without package; inner classes as Outer.Inner.
	 */
	public static String getShorterClassName(Class<?> c) {
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
	}
}
