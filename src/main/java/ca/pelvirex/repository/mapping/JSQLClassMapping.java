package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCConnection;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.xml.mapping.XMLClassMapping;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * How a class is stored: one table per concrete class, named after the class without a trailing
 * "Impl" in lower case with "_" between words (TestResultImpl: test_result), with a key column id
 * and the columns of its stored fields, its superclasses' first. Static, transient, synthetic and
 * {@code @JSQLIgnore} fields are not stored, nor those of java.* classes. A name that is an SQL
 * word (or id) gets a trailing "_" (GroupImpl: group_).
 */
public class JSQLClassMapping implements ClassMapping {
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList((
			"add all alter and any are as asc at authorization avg begin between bigint bit boolean both by call cascade case cast char "
			+ "character check close collate column commit condition connect connection constraint continue convert create cross "
			+ "current cursor date day deallocate dec decimal declare default delete desc describe distinct do double drop else end "
			+ "escape except exec execute exists explain external false fetch first float for foreign from full function get global "
			+ "go goto grant group having hour id identity in index inner inout input insert int integer intersect interval into is "
			+ "join key keys last left level like limit local lower match max min minute month natural next no none not null numeric "
			+ "of on only open option or order out outer partial position precision prepare primary procedure public range read real "
			+ "references release rename restrict revoke right role rollback row rows schema second select session set smallint some "
			+ "sql start sum system table then time timestamp to trigger trim true union unique unknown update upper usage user using "
			+ "value values varchar view when where while with work write year").split(" ")));

	private final Class<?> mappedClass;
	private final String tableName;
	private final String abbreviation;
	private final List<JSQLFieldMapping> fields = new ArrayList<JSQLFieldMapping>();

	public JSQLClassMapping(Class<?> c) {
		mappedClass = c;
		tableName = tableName(c);
		String abbr = "";
		for (String word : tableName.split("_")) {
			abbr += word.length() > 0 ? word.substring(0, 1) : "";
		}
		abbreviation = RESERVED.contains(abbr) ? abbr + "x" : abbr;
		for (Field f : XMLClassMapping.instanceFields(c)) {
			if (!Modifier.isTransient(f.getModifiers()) && !f.isAnnotationPresent(JSQLFieldMapping.JSQLIgnore.class)) {
				fields.add(new JSQLFieldMapping(c, f, tableName));
			}
		}
	}

	/** A Java name in SQL: heightInCMs gives height_in_cms, group gives group_. */
	public static String sqlName(String javaName) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < javaName.length(); i++) {
			char ch = javaName.charAt(i);
			if (Character.isUpperCase(ch) && i > 0 && !Character.isUpperCase(javaName.charAt(i - 1)) && javaName.charAt(i - 1) != '_') {
				b.append('_');
			}
			b.append(Character.toLowerCase(ch));
		}
		String s = b.toString();
		return RESERVED.contains(s) ? s + "_" : s;
	}

	public static String tableName(Class<?> c) {
		String n = c.getSimpleName();
		return sqlName(n.endsWith("Impl") && n.length() > 4 ? n.substring(0, n.length() - 4) : n);
	}

	@Override
	public Class<?> getMappedClass() {
		return mappedClass;
	}

	public String getTableName() {
		return tableName;
	}

	/** The table's alias in the snippets: the first letters of its words (person: p). */
	public String getSQLTableAbbreviation() {
		return abbreviation;
	}

	/** The table and its alias, for a FROM clause: "person p". */
	public String getSQLTableSnippet() {
		return tableName + " " + abbreviation;
	}

	/**
	 * The selected columns that make an object, key first, qualified by the alias:
	 * "p.id, p.first_name, …". Objects are read from the columns in this order.
	 */
	public String getSQLGetFieldsSnippet() {
		StringBuilder b = new StringBuilder(abbreviation + ".id");
		for (JSQLFieldMapping fm : fields) {
			if (fm.column != null) {
				b.append(", ").append(abbreviation).append('.').append(fm.column.name);
			}
			if (fm.classColumn != null) {
				b.append(", ").append(abbreviation).append('.').append(fm.classColumn.name);
			}
		}
		return b.toString();
	}

	/** "select <fields> from <table>". */
	public String getSelect() {
		return "select " + getSQLGetFieldsSnippet() + " from " + getSQLTableSnippet();
	}

	/** The columns of the table but id, in their order. */
	public List<TableColumn> getColumns() {
		List<TableColumn> cols = new ArrayList<TableColumn>();
		for (JSQLFieldMapping fm : fields) {
			for (TableColumn c : new TableColumn[] { fm.column, fm.classColumn, fm.searchColumn }) {
				if (c != null) {
					cols.add(c);
				}
			}
		}
		return cols;
	}

	public JSQLFieldMapping getJSQLFieldMapping(String javaFieldName) {
		for (JSQLFieldMapping fm : fields) {
			if (fm.getName().equals(javaFieldName)) {
				return fm;
			}
		}
		return null;
	}

	@Override
	public FieldMapping getFieldMapping(String javaFieldName) {
		return getJSQLFieldMapping(javaFieldName);
	}

	@Override
	public List<FieldMapping> getFieldMappings() {
		return Collections.<FieldMapping> unmodifiableList(fields);
	}

	public List<JSQLFieldMapping> getJSQLFieldMappings() {
		return Collections.unmodifiableList(fields);
	}

	/** Creates the class's tables, or adds the columns they lack, unless done already. */
	public void validateSchema(Transaction tx) {
		JDBCRepository.run(null, tx, new JDBCRepository.Work<Object>() {
			public Object run(JDBCConnection c) {
				c.getJDBCRepository().validate(JSQLClassMapping.this);
				return null;
			}
		});
	}

	@Override
	public String toString() {
		return "JSQL mapping of " + mappedClass.getName();
	}
}
