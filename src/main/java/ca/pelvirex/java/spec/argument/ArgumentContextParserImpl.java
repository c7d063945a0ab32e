package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a source of named values (e.g. HTTP parameters) into an ArgumentContext for a
 * specification. Subclasses fill the parameter map from their source type. Understood forms, for an
 * argument named N: N (text, or XML when the class in N_type is not a simple one); a list as N_num
 * with items N1..Nk (each with Ni_type); an object from form fields N_&lt;field&gt;. An uploaded file
 * (a File value) fills a File, an InputStream or a list argument.
 */
public class ArgumentContextParserImpl {

	private final Class<?> sourceType;
	protected boolean enforceMissing = true;
	private boolean provideMissingPrimitives;

	public ArgumentContextParserImpl(Class<?> sourceType) {
		this.sourceType = sourceType;
	}

	/** Missing primitive values become 0 or false instead of null. */
	public void provideMissingPrimatives() {
		provideMissingPrimitives = true;
	}

	public ArgumentContext parse(ArgumentSpecification spec, Object source) {
		if (!sourceType.isInstance(source)) {
			throw new SpecificationError("Expected a " + sourceType.getName() + " to parse, got: " + source);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		populateParameterMap(spec, source, params);
		ArgumentContext ctx = new ArgumentContext();
		for (Argument a : spec.getArguments()) {
			String n = a.getPrimaryName();
			Object value;
			try {
				value = parseValue(a, n, params);
			} catch (SpecificationError e) {
				throw e;
			} catch (Exception e) {
				throw new SpecificationError("Cannot read param: " + n + " as " + a.getType().getName(), e);
			}
			if (value == null && a.getType().isPrimitive() && provideMissingPrimitives) {
				value = Array.get(Array.newInstance(a.getType(), 1), 0);
			}
			if (value == null && enforceMissing && !a.isOptional()) {
				throw new SpecificationError("No value given for required param: " + n);
			}
			if (value != null) ctx.addArgValue(new ArgumentValue(a, n, value));
		}
		return ctx;
	}

	private Object parseValue(Argument a, String n, Map<String, Object> params) throws Exception {
		Object num = params.get(n + "_num");
		if (num != null) {
			Object listType = params.get(n + "_type");
			@SuppressWarnings("unchecked")
			Collection<Object> list = listType == null ? new ArrayList<Object>()
					: (Collection<Object>) Class.forName(listType.toString()).getDeclaredConstructor().newInstance();
			Class<?> itemClass = a.getContainedClass() == null ? String.class : a.getContainedClass();
			for (int i = 1; i <= Integer.parseInt(num.toString().trim()); i++) {
				list.add(convert(params.get(n + i), params.get(n + i + "_type"), itemClass));
			}
			return list;
		}
		Object raw = params.get(n);
		Class<?> type = a.getType();
		if (raw == null || raw instanceof String || raw instanceof String[]) {
			Object typeName = params.get(n + "_type");
			if (typeName == null && !isSimple(type) && !type.isArray()) {
				return parseContainedObject(n, type, params);
			}
			return convert(raw, typeName, type);
		}
		return raw instanceof File ? convert(raw, null, type) : raw;
	}

	private Object convert(Object raw, Object typeName, Class<?> type) throws Exception {
		if (raw == null) return null;
		if (raw instanceof File) {
			// an uploaded file: itself, read as a stream, or the one item of a list
			if (type.isInstance(raw)) return raw;
			if (type.isAssignableFrom(FileInputStream.class)) return new FileInputStream((File) raw);
			if (type.isAssignableFrom(ArrayList.class)) return new ArrayList<Object>(Arrays.asList(raw));
			return raw;
		}
		if (raw instanceof String[]) {
			String[] vals = (String[]) raw;
			if (!type.isArray()) return vals.length == 0 ? null : convert(vals[0], typeName, type);
			Object arr = Array.newInstance(type.getComponentType(), vals.length);
			for (int i = 0; i < vals.length; i++) {
				Array.set(arr, i, convert(vals[i], null, type.getComponentType()));
			}
			return arr;
		}
		Class<?> t = typeName == null ? type : Class.forName(typeName.toString());
		if (isSimple(t)) return FieldMappingImpl.getTypeValueFromString(t, (String) raw);
		return new ClassTransformer(t).from((String) raw);
	}

	private static boolean isSimple(Class<?> t) {
		return t.isPrimitive() || t.isEnum() || t.getName().startsWith("java.");
	}

	/** Fills paramMap with name to String, String[] or a source-specific object. */
	protected void populateParameterMap(ArgumentSpecification spec, Object source, Map<String, Object> paramMap)
			throws SpecificationError {
	}

	/** Builds an object from the fields prefix_&lt;field&gt;; null when none was given. */
	protected Object parseContainedObject(String prefix, Class<?> containedClass, Map<String, Object> params)
			throws SpecificationError {
		boolean given = false;
		for (String k : params.keySet()) {
			given |= k.startsWith(prefix + "_");
		}
		if (!given) return null;
		try {
			Object instance = createInstance(containedClass, params, prefix + "_");
			return populateType(containedClass, params, instance, prefix + "_") ? instance : null;
		} catch (SpecificationError e) {
			throw e;
		} catch (Exception e) {
			throw new SpecificationError("Cannot build " + containedClass.getName() + " from params: " + prefix, e);
		}
	}

	protected Object createInstance(Class<?> type, Map<String, Object> params, String prefix)
			throws InstantiationException {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (InstantiationException e) {
			throw e;
		} catch (Exception e) {
			InstantiationException ie = new InstantiationException("Cannot create: " + type.getName());
			ie.initCause(e);
			throw ie;
		}
	}

	/** Sets the public fields of instance from the params prefix&lt;field&gt;; true if any was set. */
	protected boolean populateType(Class<?> type, Map<String, Object> params, Object instance, String prefix)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
			SecurityException, NoSuchMethodException, ClassNotFoundException {
		boolean modified = false;
		for (Field f : type.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
			Object val = params.get(prefix + f.getName());
			if (val instanceof String[]) val = ((String[]) val).length == 0 ? null : ((String[]) val)[0];
			if (val instanceof String) {
				f.set(instance, FieldMappingImpl.getTypeValueFromString(f.getType(), (String) val));
				modified = true;
			}
		}
		return modified;
	}
}
