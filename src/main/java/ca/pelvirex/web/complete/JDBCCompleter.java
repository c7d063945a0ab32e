package ca.pelvirex.web.complete;

import ca.pelvirex.repository.jdbc.JDBCRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** Complete for a given term */
public abstract class JDBCCompleter extends Completer {

	/** The log */
	private static final Logger log = Logger.getLogger(JDBCCompleter.class);
	
	
	/** The result set */
	private ResultSet rs;
	/** The connection */
	private Connection conn;
	/** The statement */
	private PreparedStatement stmt;
	
	/** Constructor
	 * @param prefix Search term
	 * @param params Parameters
	 * @throws SQLException Error in sql
	 */
	protected JDBCCompleter(String prefix,String params) throws SQLException {
		super(prefix,params);
	}

	@Override
	protected void init() throws Exception {
		// Connection, statement and result set are opened here and released together in doClose.
		this.conn = this.createConnection();
		this.conn.setAutoCommit(false);
		if (this.conn == null)
			return;
		String sql = getSQL();
		log.info(getClass().getName() + "\nFinding completions for term: " + this.prefix + "\nwith sql: " + sql);
		this.stmt = conn.prepareStatement(sql);
		// Parameters are bound after prepare and before execute; subclasses override bind to fill
		// the placeholders in getSQL.
		this.bind(this.stmt);
		this.rs = stmt.executeQuery();
	}
	
	/** Bind variables
	 * @param stmt The prepared statement
	 * @throws SQLException Error
	 */
	protected void bind(PreparedStatement stmt) throws SQLException {
		
	}
	
	/** Completer sql
	 * @return The sql query
	 */
	protected abstract String getSQL();
	
	/** Create the connection
	 * @return The Connection
	 */
	protected Connection createConnection() throws Exception {
		return JDBCRepository.openConnection();
	}

	@Override
	protected boolean doHasNext() {
		if (conn == null)
			return false;
		if (rs == null)
			return false;
		try {
			// Advances the cursor; doNext reads the current row, so hasNext must come before each
			// next.
			return rs.next();
		} catch (SQLException e) {
			// SQL errors surface unchecked because the iterator methods cannot throw checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected CompleteResult doNext() {
		if (conn == null)
			return null;
		try {
			return createResult(rs);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/** Create a result from the result set
	 * @param rs The result set
	 * @return The result
	 * @throws SQLException Error reading the result set
	 */
	protected abstract CompleteResult createResult(ResultSet rs) throws SQLException;

	@Override
	protected void doClose() {
		try {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null) {
				// Autocommit is off, so commit comes before close; resources close in reverse
				// order of opening.
				conn.commit();
				conn.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
