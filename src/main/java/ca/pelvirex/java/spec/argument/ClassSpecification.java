/*
 * Makes one argument per instance field of a class. It walks from the class up to, but not
 * including, Object, then reverses the list so superclass fields come first. Each field goes
 * through the Type overload, so an int field becomes an IntegerArgument. Static, transient,
 * synthetic and @Ignore fields are skipped, and descriptions are left null.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.spec.SpecificationException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fields of a class as arguments, one per instance field (superclass fields first), for form
 * generation and type dumps.
 */
public class ClassSpecification extends ArgumentSpecification {

	/** Leaves a field or method out of specifications. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD, ElementType.FIELD})
	public @interface Ignore {
	}

	private Class<?> declaringClass;

	protected ClassSpecification() {
	}

	public ClassSpecification(Class<?> type) throws SpecificationException {
		// The call to super must come first, so the name is derived before the null check can
		// throw.
		super(type == null ? null : type.getName(), null);
		if (type == null) throw new SpecificationException("No class to specify");
		this.declaringClass = type;
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(c);
		}
		// For B extends A, the walk gives [B, A] and the reversal gives [A, B].
		Collections.reverse(hierarchy);
		try {
			for (Class<?> c : hierarchy) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
							|| f.isAnnotationPresent(Ignore.class)) continue;
					specArg(new String[] {f.getName()}, null, f.getGenericType());
				}
			}
		} catch (LinkageError e) {
			// A LinkageError raised while reading fields, such as a missing dependent class,
			// becomes a checked SpecificationException.
			throw new SpecificationException("Cannot read the fields of " + type.getName(), e);
		}
	}

	public Class<?> getDeclaringClass() {
		return declaringClass;
	}
}
