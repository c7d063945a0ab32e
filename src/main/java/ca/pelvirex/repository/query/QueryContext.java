package ca.pelvirex.repository.query;

import ca.pelvirex.java.collection.ArraySubList;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCConnection;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A prepared query: one SELECT per stored class, run when its objects are asked for. Without a
 * Transaction it runs in the calling thread's transaction, else in one of its own. The objects
 * stay usable afterwards: their lazy fields load when read.
 */
public class QueryContext<T> {
	private final Class<?> type;
	private final List<JSQLClassMapping> mappings = new ArrayList<JSQLClassMapping>();
	private final List<String> sqls = new ArrayList<String>();
	private final List<Object[]> params = new ArrayList<Object[]>();
	private OrderField[] orderFields;

	/** A field to order by, by its Java name. */
	public static class OrderField {
		public enum Ordering {
			ASCENDING, DESCENDING
		}

		private final String fieldName;
		private final Ordering ordering;

		public OrderField(String fieldName, Ordering ordering) {
			this.fieldName = fieldName;
			this.ordering = ordering;
		}
	}

	public QueryContext(Class<?> type) {
		this.type = type;
	}

	/** Adds a SELECT of the mapping's fields (in the order of its fields snippet) with its parameters. */
	public QueryContext<T> add(JSQLClassMapping m, String sql, Object[] sqlParams) {
		mappings.add(m);
		sqls.add(sql);
		params.add(sqlParams);
		return this;
	}

	/** Orders each SELECT that has no ORDER BY of its own. */
	public void setOrderFields(OrderField[] fields) {
		this.orderFields = fields;
	}

	public List<T> getObjects() {
		return getObjects((Transaction) null);
	}

	public List<T> getObjects(Transaction tx) {
		return page(tx, 0, -1);
	}

	/**
	 * @param count how many from start; -1 for all
	 */
	public SubList<T> getObjects(int start, int count) {
		return page(null, start, count);
	}

	public SubList<T> getAllObjects(Transaction tx) {
		return page(tx, 0, -1);
	}

	/** The first object found. */
	public T getObject() throws NoSuchObjectException {
		return getObject(null);
	}

	public T getObject(Transaction tx) throws NoSuchObjectException {
		List<T> found = page(tx, 0, 1);
		if (found.isEmpty()) {
			throw new NoSuchObjectException("No such " + type.getName() + (sqls.isEmpty() ? "" : ": " + sqls.get(0)));
		}
		return found.get(0);
	}

	private String sql(int i) {
		String sql = sqls.get(i);
		if (orderFields == null || orderFields.length == 0 || sql.toLowerCase().contains(" order by ")) {
			return sql;
		}
		JSQLClassMapping m = mappings.get(i);
		List<String> by = new ArrayList<String>();
		for (OrderField f : orderFields) {
			JSQLFieldMapping fm = m.getJSQLFieldMapping(f.fieldName);
			if (fm == null || fm.column == null) {
				throw new ObjectRepositoryError("Cannot order " + m.getMappedClass().getName() + " by " + f.fieldName);
			}
			by.add(m.getSQLTableAbbreviation() + "." + fm.column.name + (f.ordering == OrderField.Ordering.DESCENDING ? " desc" : " asc"));
		}
		return sql + " order by " + String.join(", ", by);
	}

	private SubList<T> page(Transaction tx, final int start, final int count) {
		return JDBCRepository.run(null, tx, new JDBCRepository.Work<SubList<T>>() {
			public SubList<T> run(JDBCConnection c) throws Exception {
				List<T> found = new ArrayList<T>();
				int index = 0;
				for (int i = 0; i < sqls.size(); i++) {
					c.getJDBCRepository().validate(mappings.get(i));
					Map<String, Object> loaded = new HashMap<String, Object>();
					try (PreparedStatement ps = c.prepare(sql(i), params.get(i)); ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							if (index >= start && (count < 0 || found.size() < count)) {
								found.add(read(c, rs, mappings.get(i), loaded));
							}
							index++;
						}
					}
				}
				ArraySubList<T> page = new ArraySubList<T>(found, start);
				page.setSupersetSize(index);
				return page;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T read(JDBCConnection c, ResultSet rs, JSQLClassMapping m, Map<String, Object> loaded) throws Exception {
		return (T) c.read(rs, m, loaded);
	}

	/**
	 * Goes through the objects row by row, on a connection of its own unless the thread has a
	 * transaction; the connection is given back at the end or on close.
	 */
	public ResultIterator<T> getObjectIterator() {
		final JDBCConnection bound = JDBCConnection.current();
		final JDBCConnection c = bound != null ? bound : (JDBCConnection) RepositoryManager.getRepository().takeConnection();
		return new ResultIterator<T>() {
			private int part = -1;
			private PreparedStatement ps;
			private ResultSet rs;
			private boolean ahead;
			private boolean closed;
			private final Map<String, Object> loaded = new HashMap<String, Object>();

			public boolean hasNext() {
				try {
					while (!ahead && !closed) {
						if (rs != null && rs.next()) {
							ahead = true;
						} else if (part + 1 < sqls.size()) {
							closeStatement();
							part++;
							c.getJDBCRepository().validate(mappings.get(part));
							ps = c.prepare(sql(part), params.get(part));
							rs = ps.executeQuery();
						} else {
							close();
							return false;
						}
					}
					return ahead;
				} catch (ObjectRepositoryError e) {
					close();
					throw e;
				} catch (Exception e) {
					close();
					throw new ObjectRepositoryError("Error reading " + type.getName(), e);
				}
			}

			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				ahead = false;
				try {
					return read(c, rs, mappings.get(part), loaded);
				} catch (Exception e) {
					close();
					throw new ObjectRepositoryError("Error reading " + type.getName(), e);
				}
			}

			private void closeStatement() throws Exception {
				if (ps != null) {
					ps.close();
					ps = null;
					rs = null;
				}
			}

			public void close() {
				if (closed) {
					return;
				}
				closed = true;
				ahead = false;
				try {
					closeStatement();
				} catch (Exception e) {
					// released below
				}
				if (bound == null) {
					c.returnToRepository();
				}
			}
		};
	}
}
