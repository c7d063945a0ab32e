package ca.pelvirex.sql.schema;

import java.io.File;
import java.net.URL;
import java.sql.Types;
import java.util.Date;

/**
 * A column of a table: its name, the Java type of its values and, for text, its greatest length
 * (0: unbounded).
 */
public class TableColumn {
	public String name;
	public Class<?> type;
	public int length;

	public TableColumn(String name, Class<?> type, int length) {
		this.name = name;
		this.type = type;
		this.length = length;
	}

	/**
	 * Whether a value of the type is held in one column as it is (rather than being a stored object
	 * or a structure): primitives and their wrappers, strings, dates, classes, enums, URLs, files,
	 * and Object.
	 */
	public static boolean isSimpleType(Class<?> type) {
		return type.isPrimitive() || type == String.class || type == Object.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type == Character.class || Date.class.isAssignableFrom(type)
				|| type == Class.class || type.isEnum() || type == URL.class || type == File.class;
	}

	/** The java.sql.Types code of the column. */
	public int getSQLType() {
		Class<?> t = type;
		if (t == int.class || t == Integer.class) {
			return Types.INTEGER;
		} else if (t == long.class || t == Long.class) {
			return Types.BIGINT;
		} else if (t == short.class || t == Short.class || t == byte.class || t == Byte.class) {
			return Types.SMALLINT;
		} else if (t == double.class || t == Double.class) {
			return Types.DOUBLE;
		} else if (t == float.class || t == Float.class) {
			return Types.REAL;
		} else if (t == boolean.class || t == Boolean.class) {
			return Types.BOOLEAN;
		} else if (Date.class.isAssignableFrom(t)) {
			return Types.TIMESTAMP;
		}
		return length > 0 ? Types.VARCHAR : Types.CLOB;
	}

	@Override
	public String toString() {
		return name;
	}
}
