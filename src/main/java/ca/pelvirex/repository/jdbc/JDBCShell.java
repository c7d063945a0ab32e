package ca.pelvirex.repository.jdbc;

import java.sql.ResultSetMetaData;
import java.util.List;

/**
 * Filters of what a listing of query results shows.
 */
public class JDBCShell {
	/** Whether to show a column. */
	public interface ColumnFilter {
		boolean include(ResultSetMetaData md, int colNum);
	}

	/** Whether to show a row, given its values as text. */
	public interface RowFilter {
		boolean include(ResultSetMetaData md, int rowNum, List<String> values);
	}
}
