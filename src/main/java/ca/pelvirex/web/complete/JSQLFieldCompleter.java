package ca.pelvirex.web.complete;

import ca.pelvirex.java.annotations.Deregister;
import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.JSQLComplete;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** Class for completing field data mapped with a JSQLFieldMapping.
 * This performs basic checks for class data mapping.
 */
@Position(value=0)
@Deregister()
public class JSQLFieldCompleter extends JDBCCompleter {
	/** The log */
	private static final Logger log = Logger.getLogger(JSQLFieldCompleter.class);
	
	/** The class mapping */
	private JSQLClassMapping cm;
	/** The field mapping */
	private JSQLFieldMapping fm;
	/** If JSQL field is associated with _S column */
	private boolean isSearchable;
	/** The minimum number of input chars */
	private int minLen = -1;
	/** The transaction */
	private Transaction tx;
	/** The class and field */
	private final Class<?> forClass;
	private final String forField;
	
	/** Constructor
	 * @param forClass Class to complete
	 * @param forField field to complete
	 * @param prefix The term to prefix.  Can be '*' or null for all data
	 * @param params Parameter set
	 * @param tx Transaction used to open the sql connection
	 */
	protected JSQLFieldCompleter(Class<?> forClass,String forField,String prefix,String params,Transaction tx) throws SQLException {
		// Blank prefixes become null, which drops the where clause and lists all rows.
		super((prefix == null || prefix.trim().length() == 0 ? null : prefix),params);
		this.forClass = forClass;
		this.forField = forField;
		this.tx = tx;
	}
	
	@Override
	public Class<?> getForClass() {
		// This class carries no @Completes, so class and field come from the constructor instead.
		return forClass;
	}
	
	@Override
	public String getForField() {
		return forField;
	}
	
	@Override
	protected void init() throws Exception {
		// Mappings are resolved here, so cm and fm are null until init runs.
		cm = JSQLMappings.getJSQLMappingQuiet(getForClass());
		fm = (JSQLFieldMapping) cm.getFieldMapping(getForField());
		isSearchable = fm.getField().isAnnotationPresent(JSQLFieldMapping.Searchable.class);
		if (fm.getField().isAnnotationPresent(JSQLComplete.class))
			minLen = fm.getField().getAnnotation(JSQLComplete.class).value();
		super.init();
	}
	
	
	/**
	 * The prefix must be longer than minLen, e.g. minLen 2 needs at least 3 characters. minLen is
	 * -1 until init, so the first check, made before init, passes.
	 */
	@Override
	protected boolean isSufficient() {
		// Check minimum length
		if (minLen > -1 && this.prefix.length() <= minLen)
			return false;
		return true;
	}

	/** Set transaction
	 * @param tx Transaction
	 */
	public void setTransaction(Transaction tx) {
		this.tx = tx;
		// Needs init to have run, since cm is set there.
		cm.validateSchema(tx);
	}
	
	@Override
	protected Connection createConnection() throws Exception {
		// The connection comes from the repository behind the transaction's connection.
		return ((JDBCRepository) this.tx.getConnection().getRepository()).createSQLConnection();
	}

	@Override
	protected String getSQL() {
		// Searchable fields match against the "_S" column with an upper-cased pattern; rows are
		// ordered by the searched column.
		String searchCol = (isSearchable ? fm.getSQLColumnName() + "_S" : fm.getSQLColumnName());
		String sql = "select id, " + fm.getSQLColumnName() + " from " + cm.getTableName();
		if (this.prefix != null)
			sql += " where " + searchCol + " like ?";
		sql += " order by " + searchCol;
		return sql;
	}
	
	@Override
	protected void bind(PreparedStatement stmt) throws SQLException {
		if (this.prefix != null) {
			// '*' becomes the SQL wildcard and a trailing '%' makes a prefix match; e.g. "ab*c"
			// binds "ab%c%", or "AB%C%" when searchable. The prefix field itself is rewritten.
			if (this.prefix.contains("*"))
				this.prefix = this.prefix.replace("*", "%");
			if (isSearchable) {
				stmt.setString(1, this.prefix.toUpperCase() + "%");
			} else {
				stmt.setString(1, this.prefix + "%");
			}
		}
	}

	@Override
	protected CompleteResult createResult(ResultSet rs) throws SQLException {
		int id = rs.getInt(1);
		String n = rs.getString(2);
		if (log.isDebugEnabled())
			log.debug("Found: " + id + ":" + n);
		// The row id becomes the key, so these results always have a non-null key and take primary
		// place when terms collide.
		return new CompleteResult(this,id,n);
	}
}
