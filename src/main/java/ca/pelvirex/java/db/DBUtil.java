package ca.pelvirex.java.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * JDBC helpers.
 */
public class DBUtil {

	/**
	 * Opens a connection, without credentials when user is null. JDBC 4 drivers on the classpath
	 * register themselves.
	 */
	public static Connection connectSafe(String url, String user, String pass) throws SQLException {
		return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, pass);
	}
}
