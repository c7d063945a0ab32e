package ca.pelvirex.repository;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.repository.jdbc.JDBCRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured repository, and transactions around repository work.
 */
public final class RepositoryManager {
	public static final StringConfigurationEntry CFG_URL =
		new StringConfigurationEntry("url", "jdbc:derby:database/derbydb", "JDBC URL of the object repository");
	public static final StringConfigurationEntry CFG_USER =
		new StringConfigurationEntry("user", null, "Database user of the object repository (none for embedded Derby)");
	public static final StringConfigurationEntry CFG_PASSWORD =
		new StringConfigurationEntry("password", null, "Password of the object repository's database user");

	private static final Map<String, JDBCRepository> repositories = new HashMap<String, JDBCRepository>();

	private RepositoryManager() {
	}

	/**
	 * The repository at the configured URL; one is kept per URL and user.
	 */
	public static synchronized ObjectRepository getRepository() {
		String url = CFG_URL.getStringValue();
		String user = emptyToNull(CFG_USER.getStringValue());
		JDBCRepository r = repositories.get(url + "\n" + user);
		if (r == null) {
			r = JDBCRepository.createFor(url, user, emptyToNull(CFG_PASSWORD.getStringValue()));
			repositories.put(url + "\n" + user, r);
		}
		return r;
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * Runs op in a transaction of its own: commits when it returns true, rolls back when it
	 * returns false or throws (a checked throwable comes out as ObjectRepositoryError).
	 *
	 * @return op's value
	 */
	public static Object exec(RepositoryOperation op) {
		ObjectRepository repo = getRepository();
		ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			Transaction tx = conn.getTransaction();
			boolean commit;
			try {
				commit = op.run(tx);
			} catch (Throwable t) {
				tx.rollbackTransaction();
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				} else if (t instanceof Error) {
					throw (Error) t;
				}
				throw new ObjectRepositoryError("Repository operation failed: " + t, t);
			}
			if (commit) {
				tx.commitTransaction();
			} else {
				tx.rollbackTransaction();
			}
			return op.value;
		} finally {
			repo.returnConnection(conn);
		}
	}
}
