package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.db.DBUtil;
import ca.pelvirex.java.notify.condition.NotificationSource;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.sql.schema.TableColumn;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * An object repository in a JDBC database (embedded Derby, MariaDB/MySQL, or any other), keeping
 * a few connections for reuse. Tables are made, or given the columns they lack, when a class is
 * first used, and recorded in class_schema_info.
 */
public class JDBCRepository implements ObjectRepository, NotificationSource {
	private static final Logger log = Logger.getLogger(JDBCRepository.class);
	private static final int IDLE = 8;

	private final String url;
	private final String user;
	private final String password;
	private final boolean derby;
	private final boolean mysql;
	private final List<JDBCConnection> idle = new ArrayList<JDBCConnection>();
	private final Set<Class<?>> validated = ConcurrentHashMap.newKeySet();

	/** Work done on a connection. */
	public interface Work<R> {
		R run(JDBCConnection c) throws Exception;
	}

	protected JDBCRepository(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.derby = url.startsWith("jdbc:derby:");
		this.mysql = url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:");
	}

	/** A repository in the database at url (Derby databases are created when missing). */
	public static JDBCRepository createFor(String url, String user, String password) {
		return new JDBCRepository(url, user, password);
	}

	/** A connection of the default repository's database, without autocommit. */
	public static Connection openConnection() throws SQLException {
		return ((JDBCRepository) RepositoryManager.getRepository()).createSQLConnection();
	}

	/** A connection of this repository's database, without autocommit. */
	public Connection createSQLConnection() throws SQLException {
		Connection c = DBUtil.connectSafe(derby && !url.contains(";create=") ? url + ";create=true" : url, user, password);
		c.setAutoCommit(false);
		return c;
	}

	public ObjectRepositoryConnection takeConnection() {
		synchronized (idle) {
			if (!idle.isEmpty()) {
				return idle.remove(idle.size() - 1);
			}
		}
		try {
			return new JDBCConnection(this, createSQLConnection());
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Cannot connect to " + url + ": " + e.getMessage(), e);
		}
	}

	public void returnConnection(ObjectRepositoryConnection conn) {
		if (conn == null) {
			return;
		}
		JDBCConnection c = (JDBCConnection) conn;
		boolean reusable = c.release();
		synchronized (idle) {
			if (reusable && idle.size() < IDLE && !idle.contains(c)) {
				idle.add(c);
				return;
			}
		}
		c.close();
	}

	/**
	 * Runs w: in tx if given, else in the calling thread's transaction when it is on repo (or repo
	 * is null), else in a transaction of its own on repo (null: the default repository) that is
	 * committed when w ends and rolled back when it throws.
	 */
	public static <R> R run(JDBCRepository repo, Transaction tx, Work<R> w) {
		JDBCConnection c = tx != null ? (JDBCConnection) tx : JDBCConnection.current();
		if (c != null && (tx != null || repo == null || c.getJDBCRepository() == repo)) {
			try {
				return w.run(c);
			} catch (ObjectRepositoryError e) {
				throw e;
			} catch (Exception e) {
				throw new ObjectRepositoryError("Repository error: " + e, e);
			}
		}
		if (repo == null) {
			repo = (JDBCRepository) RepositoryManager.getRepository();
		}
		JDBCConnection own = (JDBCConnection) repo.takeConnection();
		try {
			own.getTransaction();
			R r = w.run(own);
			own.commitTransaction();
			return r;
		} catch (Exception e) {
			try {
				own.rollbackTransaction();
			} catch (RuntimeException x) {
				log.warn("Rollback failed", x);
			}
			throw e instanceof ObjectRepositoryError ? (ObjectRepositoryError) e : new ObjectRepositoryError("Repository error: " + e, e);
		} finally {
			repo.returnConnection(own);
		}
	}

	/** Loads a lazy field of o now. */
	public static void fetch(JDBCRepository repo, final Object o, final String field) {
		run(repo, null, new Work<Object>() {
			public Object run(JDBCConnection c) throws Exception {
				c.fetch(o, JSQLMappings.getJSQLMappingQuiet(o.getClass()).getJSQLFieldMapping(field));
				return null;
			}
		});
	}

	/**
	 * Makes the tables of m's class, or adds the columns they lack, once per repository, and
	 * records the class in class_schema_info.
	 */
	public void validate(JSQLClassMapping m) {
		Class<?> c = m.getMappedClass();
		if (validated.contains(c) || c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
			return;
		}
		synchronized (this) {
			if (validated.contains(c)) {
				return;
			}
			if (c != ClassSchemaInfo.class) {
				validate(JSQLMappings.getJSQLMappingQuiet(ClassSchemaInfo.class));
			}
			JDBCConnection conn = (JDBCConnection) takeConnection();
			try {
				List<TableColumn> cols = new ArrayList<TableColumn>();
				cols.add(null);
				cols.addAll(m.getColumns());
				table(conn.sql, m.getTableName(), cols);
				for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
					if (fm.junctionTable != null) {
						List<TableColumn> jc = new ArrayList<TableColumn>();
						jc.add(new TableColumn(fm.ownerColumn, Integer.class, 0));
						jc.add(new TableColumn(fm.elementColumn, Integer.class, 0));
						if (fm.elementClassColumn != null) {
							jc.add(new TableColumn(fm.elementClassColumn, String.class, 255));
						}
						jc.add(new TableColumn("pos", Integer.class, 0));
						table(conn.sql, fm.junctionTable, jc);
					}
				}
				validated.add(c);
				record(conn, c);
				conn.commitTransaction();
			} catch (Exception e) {
				validated.remove(c);
				throw new ObjectRepositoryError("Cannot make the tables of " + c.getName() + ": " + e, e);
			} finally {
				returnConnection(conn);
			}
		}
	}

	/** Creates the table, or adds the columns it lacks; a null column is the key column id. */
	private void table(Connection c, String table, List<TableColumn> cols) throws SQLException {
		DatabaseMetaData md = c.getMetaData();
		Set<String> have = new HashSet<String>();
		try (ResultSet rs = md.getColumns(c.getCatalog(), null, md.storesUpperCaseIdentifiers() ? table.toUpperCase() : table, null)) {
			while (rs.next()) {
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
					have.add(rs.getString("COLUMN_NAME").toLowerCase());
				}
			}
		}
		try (Statement st = c.createStatement()) {
			if (have.isEmpty()) {
				List<String> defs = new ArrayList<String>();
				for (TableColumn col : cols) {
					defs.add(col == null ? "id " + identity() : col.name + " " + sqlType(col));
				}
				String sql = "create table " + table + " (" + String.join(", ", defs) + ")";
				log.info("Creating table: " + sql);
				st.executeUpdate(sql);
			} else {
				for (TableColumn col : cols) {
					if (col != null && !have.contains(col.name.toLowerCase())) {
						String sql = "alter table " + table + " add column " + col.name + " " + sqlType(col);
						log.info("Upgrading table: " + sql);
						st.executeUpdate(sql);
					}
				}
			}
		}
	}

	private String identity() {
		if (derby) {
			return "INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
		}
		return mysql ? "INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY" : "SERIAL PRIMARY KEY";
	}

	/** The column's SQL type in this database. */
	String sqlType(TableColumn col) {
		switch (col.getSQLType()) {
		case Types.INTEGER:
			return "INTEGER";
		case Types.BIGINT:
			return "BIGINT";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.DOUBLE:
			return derby || mysql ? "DOUBLE" : "DOUBLE PRECISION";
		case Types.REAL:
			return "REAL";
		case Types.BOOLEAN:
			return "BOOLEAN";
		case Types.TIMESTAMP:
			return mysql ? "DATETIME(3)" : "TIMESTAMP";
		case Types.VARCHAR:
			return "VARCHAR(" + col.length + ")";
		default:
			return derby ? "CLOB" : mysql ? "LONGTEXT" : "TEXT";
		}
	}

	/** Stores c's schema version (its serialVersionUID, else 0) in class_schema_info. */
	private void record(JDBCConnection conn, Class<?> c) throws Exception {
		long version = 0;
		try {
			java.lang.reflect.Field f = c.getDeclaredField("serialVersionUID");
			f.setAccessible(true);
			version = f.getLong(null);
		} catch (NoSuchFieldException e) {
			// no version
		}
		List<ClassSchemaInfo> found = JSQLQuery.getObjectByFieldQuery(ClassSchemaInfo.class, "className", c.getName()).getObjects(conn);
		ClassSchemaInfo info = found.isEmpty() ? new ClassSchemaInfo(c.getName(), version) : found.get(0);
		if (found.isEmpty() || info.getVersion() != version) {
			info.version = version;
			conn.store(info);
		}
	}

	/** The classes recorded in class_schema_info that are on the classpath. */
	List<Class<?>> getStoredClasses(JDBCConnection conn) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (ClassSchemaInfo info : JSQLQuery.getAllObjectsQuery(ClassSchemaInfo.class).getObjects(conn)) {
			try {
				classes.add(Class.forName(info.getClassName()));
			} catch (ClassNotFoundException e) {
				log.debug("Stored class not present: " + info.getClassName());
			}
		}
		return classes;
	}

	@Override
	public String toString() {
		return url;
	}
}
