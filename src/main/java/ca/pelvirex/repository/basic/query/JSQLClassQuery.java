package ca.pelvirex.repository.basic.query;

import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.query.QueryContext;

/**
 * A query of a class in SQL: by default "select <fields> from <table>", or a whole SELECT whose
 * select list is getClassMapping().getSQLGetFieldsSnippet(). A suffix is a further condition.
 */
public class JSQLClassQuery<T> {
	private final Class<T> type;
	private final String sql;
	private String suffix;

	public JSQLClassQuery(Class<T> c) {
		this(c, null);
	}

	public JSQLClassQuery(Class<T> c, String sql) {
		this.type = c;
		this.sql = sql;
	}

	public JSQLClassMapping getClassMapping() {
		return JSQLMappings.getJSQLMappingQuiet(type);
	}

	/** A condition in SQL, without WHERE: "p.height>=180". */
	public void setQuerySuffix(String condition) {
		this.suffix = condition;
	}

	public QueryContext<T> createContext() {
		if (sql == null) {
			return JSQLQuery.query(type, new String[0], new Object[0], null, suffix);
		}
		String s = sql;
		if (suffix != null) {
			String low = s.toLowerCase();
			int order = low.lastIndexOf(" order by ");
			String tail = order < 0 ? "" : s.substring(order);
			s = (order < 0 ? s : s.substring(0, order)) + (low.contains(" where ") ? " and " : " where ") + suffix + tail;
		}
		return new QueryContext<T>(type).add(getClassMapping(), s, new Object[0]);
	}
}
