package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.annotations.Dependent;
import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.sql.schema.TableColumn;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Collection;

/**
 * A stored field. By its type it is a VALUE (one column, e.g. first_name), a REFERENCE to a stored
 * class (its key in step_id), an ANY_REFERENCE to an interface or a class with stored subclasses
 * (subscribable_id and subscribable_class), a COLLECTION of stored objects (the elements' back
 * reference named by {@code @JoinedFrom}, else a junction table {@code <element>_<owner>} with
 * columns {@code <owner>_id}, {@code <element>_id} [, {@code <element>_class}] and pos), or XML for
 * anything else (written by ClassTransformer into a text column). A String is VARCHAR of its
 * {@code @StringLength}, else unbounded text, which Derby can neither compare nor order by.
 */
public class JSQLFieldMapping extends FieldMappingImpl {
	/** Not stored. */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JSQLIgnore {
	}

	/** Also stored upper-cased in a column {@code <column>_S}, to search without regard to case. */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Searchable {
	}

	public enum Kind {
		VALUE, REFERENCE, ANY_REFERENCE, COLLECTION, XML
	}

	public final Kind kind;
	/** The value column, or the key column of a reference; null for a collection. */
	public TableColumn column;
	/** The class column of an ANY_REFERENCE. */
	public TableColumn classColumn;
	/** The upper-cased copy of a Searchable field. */
	public TableColumn searchColumn;
	public Boolean required;
	public final boolean dependent;
	/** COLLECTION: the element type, and the back reference field of the elements or null. */
	public Class<?> elementType;
	public String joinedFrom;
	/** COLLECTION without back reference: the junction table and its columns. */
	public String junctionTable;
	public String ownerColumn;
	public String elementColumn;
	public String elementClassColumn;

	public JSQLFieldMapping(Class<?> owner, Field field, String ownerTable) {
		super(owner, field);
		required = field.isAnnotationPresent(Required.class);
		dependent = field.isAnnotationPresent(Dependent.class);
		Class<?> t = field.getType();
		String col = JSQLClassMapping.sqlName(field.getName());
		if (TableColumn.isSimpleType(t)) {
			kind = Kind.VALUE;
			StringLength len = field.getAnnotation(StringLength.class);
			int length = t == String.class ? 0 : t == Class.class || t.isEnum() || t == char.class || t == Character.class ? 255 : 1024;
			column = new TableColumn(col, t, len != null ? len.value() : length);
			if (field.isAnnotationPresent(Searchable.class)) {
				searchColumn = new TableColumn(col + "_S", t, column.length);
			}
		} else if (Collection.class.isAssignableFrom(t) && JSQLMappings.isStored(getTypeArgument(0))) {
			kind = Kind.COLLECTION;
			elementType = getTypeArgument(0);
			for (Class<?> k = elementType; k != null && joinedFrom == null; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					JoinedFrom j = f.getAnnotation(JoinedFrom.class);
					if (j != null && j.value().equals(field.getName())) {
						joinedFrom = f.getName();
					}
				}
			}
			if (joinedFrom == null) {
				String element = JSQLClassMapping.tableName(elementType);
				junctionTable = element + "_" + ownerTable;
				ownerColumn = ownerTable + "_id";
				elementColumn = element + "_id";
				if (!JSQLMappings.isLeaf(elementType)) {
					elementClassColumn = element + "_class";
				}
			}
		} else if (JSQLMappings.isStored(t)) {
			kind = JSQLMappings.isLeaf(t) ? Kind.REFERENCE : Kind.ANY_REFERENCE;
			column = new TableColumn(col + "_id", Integer.class, 0);
			if (kind == Kind.ANY_REFERENCE) {
				classColumn = new TableColumn(col + "_class", String.class, 255);
			}
		} else {
			kind = Kind.XML;
			column = new TableColumn(col, String.class, 0);
		}
	}

	/** Whether the field holds a stored object (kept as its key). */
	public boolean isPersistentObject() {
		return kind == Kind.REFERENCE || kind == Kind.ANY_REFERENCE;
	}

	/** The value or key column; null for a collection. */
	public String getSQLColumnName() {
		return column == null ? null : column.name;
	}

	/** Whether storing the owner stores (updates) what the field holds, even if it is stored already. */
	public boolean cascades() {
		return dependent || required;
	}
}
