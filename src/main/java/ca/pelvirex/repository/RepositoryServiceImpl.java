/*
 * Runs SQL text typed by a user against the JDBC repository, packs the outcome into QueryResults,
 * and exports repository classes to zip files. execQueryAgain strips trailing semicolons and then
 * picks a branch by the statement's leading keyword. It either lists table or column metadata,
 * runs an update and reports its count, reads a select's rows, or executes anything else plainly.
 * setResults turns a result set into string rows, applies the column and row filters, and keeps
 * only the requested slice while still counting every row that passes. SQLExceptions raised while
 * running the statement are added to the results as errors instead of being thrown.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.io.Exporter;
import ca.pelvirex.repository.io.RepositoryIO;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.JDBCShell;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

@Publish
public class RepositoryServiceImpl implements RepositoryService {

	@Override
	public QueryResults execQuery(String sql) throws SQLException {
		// A negative span means no limit, so this returns every row from the first one.
		return execQueryAgain(sql, 0, -1);
	}
	
	@Override
	public QueryResults execQueryAgain(String sql, int startingFrom,
			int spanning) throws SQLException {
		QueryResults results = new QueryResults();
		
		sql = sql.trim();
		// Strips semicolons repeatedly, so "SELECT 1;;" becomes "SELECT 1" before the keyword
		// tests run and before execution.
		while (sql.endsWith(";")) {
			sql = sql.substring(0,sql.length()-1);
		}
		// The upper-cased copy is used for keyword matching; the branches that prepare or execute
		// a statement run the original sql text, which keeps the case of any literals.
		String upSQL = sql.toUpperCase();
		
		Connection conn = JDBCRepository.openConnection();
		PreparedStatement stmt = null;
		try {
			// Lists tables from the connection metadata and shows only the TABLE_NAME column. Rows
			// whose fourth value, TABLE_TYPE in a JDBC getTables result, is SYSTEM TABLE are
			// dropped.
			if (sql.toUpperCase().startsWith("SHOW TABLES")) {
				setResults(results, conn.getMetaData().getTables(null, null, null, null), 
						new JDBCShell.ColumnFilter() {
					@Override
					public boolean include(ResultSetMetaData md, int colNum) {
						// If the column name can't be read, the column is shown.
						try {
							return md.getColumnName(colNum).equals("TABLE_NAME");
						} catch (SQLException e) { return true; }
					}
				},	
				new JDBCShell.RowFilter() {
					@Override
					public boolean include(ResultSetMetaData md, int rowNum,
							List<String> values) {
						// values is zero-based, so index 3 is the fourth column.
						String val = values.get(3);
						if (val != null && val.equals("SYSTEM TABLE"))
							return false;
						return true;
					}
				}, startingFrom, spanning);
			} else if (upSQL.startsWith("SHOW TABLE ")) {
				// The table name is taken from the upper-cased text, so "show table foo" looks up
				// FOO; it is passed as a metadata name pattern.
				String tableName = upSQL.substring("SHOW TABLE ".length(), upSQL.length());
				setResults(results, conn.getMetaData().getColumns(null, null, tableName, null),
						new JDBCShell.ColumnFilter() {
					private final List<String> filter = new ArrayList<String>();
					{
						// Names in this list are hidden. Every other metadata column, such as
						// COLUMN_NAME, stays shown, and no row filter is applied.
						filter.add("TABLE_CAT"); filter.add("TABLE_SCHEM"); filter.add("DATA_TYPE");
						filter.add("BUFFER_LENGTH"); filter.add("DECIMAL_DIGITS"); filter.add("NUM_PREC_RADIX"); 
						filter.add("SQL_DATA_TYPE"); filter.add("SQL_DATETIME_SUB");
						filter.add("CHAR_OCTET_LENGTH"); filter.add("ORDINAL_POSITION SCOPE_CATLOG");
						filter.add("SCOPE_SCHEMA"); filter.add("SCOPE_TABLE"); filter.add("SOURCE_DATA_TYPE");
						filter.add("TABLE_NAME"); filter.add("ORDINAL_POSITION"); filter.add("SCOPE_CATLOG");
					}
					@Override
					public boolean include(ResultSetMetaData md, int colNum) {
						try {
							return !filter.contains(md.getColumnName(colNum));
						} catch (SQLException e) { return true; }
					}
				},
				null, startingFrom, spanning);
			} else if (upSQL.startsWith("INSERT")) {
				stmt = conn.prepareStatement(sql);
				// executeUpdate returns the affected row count; a count of 3 gives "Added 3
				// items".
				int count = stmt.executeUpdate();
				results.setMessage("Added "+count+" items");
			} else if (upSQL.startsWith("UPDATE")) {
				stmt = conn.prepareStatement(sql);
				int count = stmt.executeUpdate();
				results.setMessage("Affected "+count+" items");
			} else if (upSQL.startsWith("SELECT")) {
				stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery();
				// No filters are passed, so every column is shown and every row counts toward the
				// slice.
				setResults(results, rs, null, null, startingFrom, spanning);
			} 
			else {
				// Any other statement runs through a plain Statement that is closed in its own
				// finally block, because stmt stays null here and the outer cleanup closes only
				// stmt.
				Statement stmt2 = conn.createStatement();
				try {
					stmt2.execute(sql);
					SQLWarning ws = stmt2.getWarnings();
					if (ws != null)
						for (; ws != null; ws = ws.getNextWarning())
							results.addError(ws.getMessage());
				} finally { stmt2.close(); }
			}
			// Warnings are read here only for prepared statements; the plain-statement branch
			// gathers its own warnings before it closes.
			if (stmt != null) {
				SQLWarning ws = stmt.getWarnings();
				if (ws != null)
					for (; ws != null; ws = ws.getNextWarning())
						results.addError(ws.getMessage());
			}
		} catch (SQLException e) {
			// Adds the error and then each chained next exception, in order.
			results.addError(e.getMessage());
			SQLException e1 = e.getNextException();
			while (e1 != null) {
				results.addError(e1.getMessage());
				e1 = e1.getNextException();
			}
			// The finally block still runs after this return, so the connection is committed and
			// closed even after an error.
			return results;
		} finally {
			if (stmt != null) 
				stmt.close();
			conn.commit();
			conn.close();
		}
		return results;
	}

	/** The rows from startingFrom (0 is the first), spanning at most spanning rows (all when negative). */
	private void setResults(QueryResults results, ResultSet rs, JDBCShell.ColumnFilter cf, JDBCShell.RowFilter rf,
			int startingFrom, int spanning) throws SQLException {
		int total = 0;
		try {
			// hadRow records whether a first row exists. Columns are added either way, so an empty
			// result still reports its columns. The do-while runs only when the cursor already
			// sits on a row.
			boolean hadRow = rs.next();
			ResultSetMetaData m = rs.getMetaData();
			for (int i=1; i<=m.getColumnCount(); i++) {
				// shown is true when there is no column filter. Hidden columns still keep their
				// values in every row.
				boolean shown = cf == null || cf.include(m, i);
				results.addColumn(m.getColumnLabel(i), sqlTypeToName(m.getColumnType(i)),shown);
			}
			if (hadRow) {
				int rowNum = 1;
				do {
					List<String> row = new ArrayList<String>();
					String val;
					for (int i=1; i<=m.getColumnCount(); i++) {
						// Primitive getters give 0 for SQL NULL, so the value becomes "0". Object
						// getters joined with "" give the text "null". Only a null from getString
						// reaches the empty-string step below.
						switch (m.getColumnType(i)) {
						case java.sql.Types.DATE:
							val = ""+rs.getDate(i); break;
						case java.sql.Types.DOUBLE:
							val = ""+rs.getDouble(i); break;
						case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT:
							val = ""+rs.getInt(i); break;
						case java.sql.Types.LONGNVARCHAR: case java.sql.Types.VARCHAR: case java.sql.Types.CHAR:
						case java.sql.Types.DECIMAL: case java.sql.Types.BOOLEAN: case java.sql.Types.CLOB:
							val = rs.getString(i); break;
						case java.sql.Types.BIGINT:
							val = ""+rs.getLong(i); break;
						case java.sql.Types.TIME:
							val = ""+rs.getTime(i); break;
						case java.sql.Types.TIMESTAMP:
							val = ""+rs.getTimestamp(i); break;
						default:
							// Types with no case here show "?" followed by their java.sql.Types
							// code.
							val = "? ("+m.getColumnType(i)+")"; break;
						}
						if (val == null) 
							val = "";
						row.add(val);
					}
					// The row filter sees a 1-based rowNum that counts every row read. total
					// counts only the rows that pass, and the slice is taken on total.
					if (rf == null || rf.include(m, rowNum, row)) {
						// With startingFrom 10 and spanning 5, passing rows 10 to 14 (zero-based)
						// are kept, and reading continues to the end so total is complete.
						if (total >= startingFrom && (spanning < 0 || total < startingFrom + spanning))
							results.add(row);
						total++;
					}
					rowNum++;
				} while (rs.next());
			}
		} finally {
			// The result set is closed even if reading a value throws.
			rs.close();
		}
		// The span given is the number of rows added, not spanning. For example, with total 12,
		// startingFrom 10 and spanning 5, only 2 rows were added.
		results.setScope(startingFrom, results.size(), total);
	}

	/**
	 * Gives a display name for each type setResults converts, and UNKNOWN with the numeric code
	 * for any other type.
	 */
	private String sqlTypeToName(int columnType) {
		switch (columnType) {
		case java.sql.Types.BIGINT:
			return "BIGINT";
		case java.sql.Types.CHAR:
			return "CHAR";
		case java.sql.Types.DATE:
			return "DATE";
		case java.sql.Types.DECIMAL:
			return "DECIMAL";
		case java.sql.Types.BOOLEAN:
			return "BOOLEAN";
		case java.sql.Types.CLOB:
			return "CLOB";
		case java.sql.Types.DOUBLE:
			return "DOUBLE";
		case java.sql.Types.INTEGER:
			return "INTEGER";
		case java.sql.Types.LONGNVARCHAR:
			return "LONGVARCHAR";
		case java.sql.Types.SMALLINT:
			return "SMALLINT";
		case java.sql.Types.TIME:
			return "TIME";
		case java.sql.Types.TIMESTAMP:
			return "TIMESTAMP";
		case java.sql.Types.VARCHAR:
			return "VARCHAR";
		default:
			return "UNKNOWN ("+columnType+")";
		}
	}

	@Override
	public List<Class<?>> getStoredClasses() {
		// The connection is taken from the repository and handed back in the finally block, even
		// when the lookup throws.
		ObjectRepositoryConnection conn = RepositoryManager.getRepository().takeConnection();
		try {
			return conn.getStoredClasses();
		} finally {
			RepositoryManager.getRepository().returnConnection(conn);
		}
	}

	@Override
	public File exportAll() throws IOException, ObjectRepositoryException, RedirectException {
		// The zip name carries the current time in milliseconds, and the written file is removed
		// when the JVM exits.
		Exporter exporter  = RepositoryIO.createExporter(ServletRunner.htmlBase()+"/admin/dev/repository/exports/export-" + System.currentTimeMillis() + ".zip");
		File exportFile = exporter.export();
		exportFile.deleteOnExit();
		// Never returns normally: the redirect exception sends the caller to the file's path under
		// the exports folder.
		throw new RedirectException("/admin/dev/repository/exports/"+exportFile.getName());
	}

	@Override
	public File exportClasses(List<Class<?>> classes) throws IOException, ObjectRepositoryException, RedirectException {
		Exporter exporter = RepositoryIO.createExporter(ServletRunner.htmlBase()+"/admin/dev/repository/exports/export-" + System.currentTimeMillis() + ".zip");
		// The same as exportAll, except that the given classes are added to the exporter before it
		// writes the file.
		exporter.addClasses(classes);
		File exportFile = exporter.export();
		exportFile.deleteOnExit();
		throw new RedirectException("/admin/dev/repository/exports/"+exportFile.getName());
	}

	@Override
	public List<String> importFrom(File xmlFile) {
		throw new NotImplementedException("Importer has issues");
	}


}
