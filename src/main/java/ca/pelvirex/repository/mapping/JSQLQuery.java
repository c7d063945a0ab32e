package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.jdbc.JDBCConnection;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The queries of stored objects. A class may be an interface or abstract: its stored classes
 * (JSQLMappings.getStoredClasses) are all queried. Fields are named by their Java names; a field
 * holding a stored object matches by the object's key (and class). Keys are ints, given as any
 * Number or as text.
 */
public class JSQLQuery {
	public static <T> QueryContext<T> getAllObjectsQuery(Class<T> c) {
		return query(c, new String[0], new Object[0], null);
	}

	public static <T> QueryContext<T> getByKeyQuery(Class<T> c, Object key) {
		return query(c, new String[0], new Object[0], toKey(key));
	}

	public static <T> QueryContext<T> getObjectByKeyQuery(Class<T> c, Object key) {
		return getByKeyQuery(c, key);
	}

	public static <T> QueryContext<T> getObjectByFieldQuery(Class<T> c, String field, Object value) {
		return query(c, new String[] { field }, new Object[] { value }, null);
	}

	public static <T> QueryContext<T> getObjectByFieldQuery(Class<T> c, String[] fields, Object[] values) {
		return query(c, fields, values, null);
	}

	public static <T> QueryContext<T> getObjectByFieldsQuery(Class<T> c, String[] fields, Object[] values) {
		return query(c, fields, values, null);
	}

	/** Deletes every stored object of the classes (and their junction rows), with no cascade. */
	public static void deleteObjects(final Class<?>... classes) {
		JDBCRepository.run(null, null, new JDBCRepository.Work<Object>() {
			public Object run(JDBCConnection c) throws Exception {
				for (Class<?> k : classes) {
					for (Class<?> s : JSQLMappings.getStoredClasses(k)) {
						c.deleteAll(JSQLMappings.getJSQLMappingQuiet(s));
					}
				}
				return null;
			}
		});
	}

	/** An int key; null for no key at all. */
	public static Integer toKey(Object key) {
		if (key == null) {
			return null;
		} else if (key instanceof Number) {
			return ((Number) key).intValue();
		}
		try {
			return Integer.valueOf(key.toString().trim());
		} catch (NumberFormatException e) {
			throw new ObjectRepositoryError("Not a key: " + key);
		}
	}

	/**
	 * One SELECT per stored class of c, matching the fields' values (and the key, unless it is
	 * null), or where (in SQL) if given.
	 */
	public static <T> QueryContext<T> query(Class<T> c, String[] fields, Object[] values, Integer key) {
		return query(c, fields, values, key, null);
	}

	public static <T> QueryContext<T> query(Class<T> c, String[] fields, Object[] values, Integer key, String where) {
		QueryContext<T> q = new QueryContext<T>(c);
		for (Class<?> k : JSQLMappings.getStoredClasses(c)) {
			JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(k);
			String a = m.getSQLTableAbbreviation() + ".";
			List<String> conds = new ArrayList<String>();
			List<Object> params = new ArrayList<Object>();
			if (key != null) {
				conds.add(a + "id = ?");
				params.add(key);
			}
			for (int i = 0; i < fields.length; i++) {
				JSQLFieldMapping fm = m.getJSQLFieldMapping(fields[i]);
				if (fm == null || fm.column == null) {
					throw new ObjectRepositoryError("No stored field " + fields[i] + " in " + k.getName());
				}
				Object v = values[i];
				if (v == null) {
					conds.add(a + fm.column.name + " is null");
				} else if (!fm.isPersistentObject()) {
					conds.add(a + fm.column.name + " = ?");
					params.add(v);
				} else if (!(v instanceof PersistentObject) || ((PersistentObject) v).getKey() == null) {
					conds.add("1 = 0");
				} else {
					conds.add(a + fm.column.name + " = ?");
					params.add(((PersistentObject) v).getKey());
					if (fm.classColumn != null) {
						conds.add(a + fm.classColumn.name + " = ?");
						params.add(v.getClass().getName());
					}
				}
			}
			if (where != null) {
				conds.add(where);
			}
			q.add(m, m.getSelect() + (conds.isEmpty() ? "" : " where " + String.join(" and ", conds)), params.toArray());
		}
		return q;
	}
}
