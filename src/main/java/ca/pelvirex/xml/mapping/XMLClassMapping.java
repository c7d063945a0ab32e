package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.util.TextUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * How a class is written as XML: its element name (@MapTo.XMLMapTo, else the simple class name
 * split at capitals with "-" and lower-cased: CategoryRecipe gives "category-recipe") and its
 * fields. Static, synthetic and @XMLIgnore fields are left out, and so are transient ones unless
 * they have a @GetMethod. Fields of java.* and javax.* superclasses are not mapped.
 */
public class XMLClassMapping implements ClassMapping {
	public static final String ELEMENT = "element";
	public static final String ATTRIBUTE = "attribute";
	public static final String TEXT = "text";

	private final Class<?> mappedClass;
	private final String elementName;
	private final List<FieldMapping> fields = new ArrayList<FieldMapping>();

	public XMLClassMapping(Class<?> c) {
		mappedClass = c;
		MapTo.XMLMapTo mapTo = c.getAnnotation(MapTo.XMLMapTo.class);
		elementName = mapTo != null ? mapTo.value() : defaultElementName(c);
		for (Field f : instanceFields(c)) {
			if (!f.isAnnotationPresent(XMLIgnore.class) && (!Modifier.isTransient(f.getModifiers()) || f.isAnnotationPresent(GetMethod.class))) {
				fields.add(new XMLFieldMapping(c, f));
			}
		}
	}

	/** The non-static, non-synthetic fields of c and its superclasses but java.* ones, the superclasses' first. */
	public static List<Field> instanceFields(Class<?> c) {
		List<Field> found = new ArrayList<Field>();
		for (Class<?> k = c; k != null && !isPlatformClass(k); k = k.getSuperclass()) {
			found.addAll(0, Arrays.asList(k.getDeclaredFields()));
		}
		found.removeIf(f -> Modifier.isStatic(f.getModifiers()) || f.isSynthetic());
		return found;
	}

	public static boolean isPlatformClass(Class<?> c) {
		String n = c.getName();
		return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.") || n.startsWith("sun.");
	}

	private static String defaultElementName(Class<?> c) {
		if (c.isArray()) {
			return "array";
		}
		while (c.getSimpleName().length() == 0) {
			c = c.getSuperclass();
		}
		return TextUtil.separateUpcases(c.getSimpleName(), "-").toLowerCase();
	}

	@Override
	public Class<?> getMappedClass() {
		return mappedClass;
	}

	public String getElementName() {
		return elementName;
	}

	@Override
	public FieldMapping getFieldMapping(String fieldName) {
		for (FieldMapping fm : fields) {
			if (fm.getName().equals(fieldName)) {
				return fm;
			}
		}
		return null;
	}

	@Override
	public List<FieldMapping> getFieldMappings() {
		return Collections.unmodifiableList(fields);
	}

	/**
	 * A field with its XML node name (@XMLNodeName, else the field name) and node type
	 * (@XMLNodeType: "element", the default, "attribute" or "text").
	 */
	public static class XMLFieldMapping extends FieldMappingImpl {
		private final String nodeName;
		private final String nodeType;

		public XMLFieldMapping(Class<?> owner, Field field) {
			super(owner, field);
			XMLNodeName name = field.getAnnotation(XMLNodeName.class);
			XMLNodeType type = field.getAnnotation(XMLNodeType.class);
			nodeName = name != null ? name.value() : field.getName();
			nodeType = type != null ? type.value() : ELEMENT;
		}

		public String getNodeName() {
			return nodeName;
		}

		public String getNodeType() {
			return nodeType;
		}
	}
}
