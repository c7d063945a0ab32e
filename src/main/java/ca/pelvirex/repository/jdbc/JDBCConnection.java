/*
 * Runs one JDBC connection as both a repository connection and its transaction, binding it to the
 * calling thread on the first getTransaction and unbinding it in release. store walks the object
 * graph, writing rows with references first and collection links last, while remove deletes
 * dependent objects before their owner. Both record each object's key before its first change, so
 * rollback can restore it, and list modified objects, so commit can notify listeners in order.
 * read builds objects from result rows, sharing instances through a per-query map and leaving
 * non-required fields pending until fetch loads them.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.meta.DatedImpl;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.RepositoryNotificationCondition;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping.Kind;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.ObjectState;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.xml.io.ClassTransformer;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A connection of a JDBCRepository, which is also its transaction. Objects are written and read
 * here: see JSQLFieldMapping for how fields are held, Repo for what storing and removing reach.
 * References and collections are loaded with their owner when {@code @Required}, else when first
 * read.
 */
public class JDBCConnection implements ObjectRepositoryConnection, Transaction {
	private static final Logger log = Logger.getLogger(JDBCConnection.class);
	/**
	 * Top of a per-thread stack: getTransaction pushes this connection and remembers the previous
	 * one in outer, and release pops it back.
	 */
	private static final ThreadLocal<JDBCConnection> current = new ThreadLocal<JDBCConnection>();

	private final JDBCRepository repository;
	final Connection sql;
	/**
	 * bound says whether this connection is pushed on the thread's stack; outer is the connection
	 * that was current before it, and release restores it.
	 */
	private boolean bound;
	private JDBCConnection outer;
	/** Objects whose key changed since the last commit, with the key before. */
	private final Map<Object, Integer> undo = new IdentityHashMap<Object, Integer>();
	/** Objects stored or removed since the last commit, told of on commit. */
	private final Set<Object> modified = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	/**
	 * Holds the same objects as modified, in the order they were first modified; commit notifies
	 * in this order because the identity set keeps none.
	 */
	private final List<Object> modifiedOrder = new ArrayList<Object>();

	JDBCConnection(JDBCRepository repository, Connection sql) {
		this.repository = repository;
		this.sql = sql;
	}

	/** The transaction the calling thread works in, or null. */
	public static JDBCConnection current() {
		return current.get();
	}

	public JDBCRepository getJDBCRepository() {
		return repository;
	}

	// ---- connection and transaction

	public Transaction getTransaction() {
		// Only the first call binds, so repeated calls neither push this connection twice nor lose
		// the real outer connection.
		if (!bound) {
			outer = current.get();
			current.set(this);
			bound = true;
		}
		return this;
	}

	public void returnToRepository() {
		repository.returnConnection(this);
	}

	public List<Class<?>> getStoredClasses() {
		return repository.getStoredClasses(this);
	}

	public ObjectRepository getRepository() {
		return repository;
	}

	public ObjectRepositoryConnection getConnection() {
		return this;
	}

	public void commitTransaction() {
		try {
			// The SQL commit comes first: if it throws, undo and the modified lists are kept, so a
			// later rollback still restores keys.
			sql.commit();
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Commit failed: " + e.getMessage(), e);
		}
		undo.clear();
		// The list is copied and both are cleared before listeners run, so modifications recorded
		// during the callbacks go into fresh lists instead of the one being iterated.
		List<Object> told = new ArrayList<Object>(modifiedOrder);
		modified.clear();
		modifiedOrder.clear();
		for (Object o : told) {
			RepositoryNotificationCondition.fire(repository, (PersistentObject) o);
		}
	}

	public void rollbackTransaction() {
		try {
			sql.rollback();
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Rollback failed: " + e.getMessage(), e);
		} finally {
			// Runs even when the SQL rollback fails: each object gets back its key from before the
			// transaction, so one first inserted here becomes transient (null key) and one removed
			// here gets its old key again.
			for (Map.Entry<Object, Integer> e : undo.entrySet()) {
				ObjectState.of(e.getKey()).key = e.getValue();
			}
			undo.clear();
			modified.clear();
			modifiedOrder.clear();
		}
	}

	/** Rolls back what is left and unbinds from the thread; false if the connection is unusable. */
	boolean release() {
		if (bound) {
			// Restores the outer connection only if this one is still on top, leaving a connection
			// bound later untouched.
			if (current.get() == this) {
				current.set(outer);
			}
			bound = false;
			outer = null;
		}
		try {
			// Any failure here, including the ObjectRepositoryError thrown by rollbackTransaction,
			// marks the connection unusable.
			rollbackTransaction();
			return !sql.isClosed();
		} catch (Exception e) {
			return false;
		}
	}

	void close() {
		try {
			sql.close();
		} catch (SQLException e) {
			log.debug("Close failed", e);
		}
	}

	/** A statement with its parameters set (dates, classes, enums and others as JDBC takes them). */
	public PreparedStatement prepare(String query, Object[] params) throws SQLException {
		PreparedStatement ps = sql.prepareStatement(query);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are 1-based.
			ps.setObject(i + 1, toJDBC(params[i]));
		}
		return ps;
	}

	/**
	 * Converts a parameter to what is stored: a Date becomes a Timestamp, a Class or an enum its
	 * name (Color.RED gives "RED"), and any other type outside numbers, booleans and strings its
	 * toString.
	 */
	private static Object toJDBC(Object v) {
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		} else if (v instanceof Class) {
			return ((Class<?>) v).getName();
		} else if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		} else if (v == null || v instanceof Number || v instanceof Boolean || v instanceof String) {
			return v;
		}
		return v.toString();
	}

	/**
	 * Runs an update with converted parameters, closes the statement and returns the row count.
	 */
	private int update(String query, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(query, params)) {
			return ps.executeUpdate();
		}
	}

	// ---- storing

	/** Stores o and what storing reaches from it (see Repo). */
	public void store(Object o) throws Exception {
		// Three phases: storeRow writes rows depth-first, objects left in again are rewritten once
		// every key exists, then collection links are written for each stored object. With A and B
		// both new and referring to each other, storeRow(A) first writes B with a null reference
		// (B goes into again), then A with B's key, and the second phase rewrites B with A's key.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		List<Object> stored = new ArrayList<Object>();
		Set<Object> again = new LinkedHashSet<Object>();
		storeRow(o, seen, stored, again);
		// A copy is iterated because writeRow may add to again.
		for (Object x : new ArrayList<Object>(again)) {
			writeRow(x, again);
		}
		// Collections come last, so every element stored in this call already has its key.
		for (Object x : stored) {
			writeCollections(x);
		}
	}

	private static PersistentObject persistent(Object o) {
		if (!(o instanceof PersistentObject)) {
			throw new ObjectRepositoryError(o.getClass().getName() + " is not a persistent class: list it in " + JSQLMappings.LIST);
		}
		return (PersistentObject) o;
	}

	/**
	 * Unlike Repo.isTransient, an object that is not a PersistentObject counts as not transient
	 * here, so it is only followed through cascading fields, where persistent() rejects it.
	 */
	private static boolean isTransient(Object o) {
		return o instanceof PersistentObject && ((PersistentObject) o).getKey() == null;
	}

	/**
	 * A pending field holds a lazy value not yet loaded; its stored key stays in the object's
	 * state, so storing neither follows nor overwrites it.
	 */
	private static boolean isPending(Object o, JSQLFieldMapping fm) {
		ObjectState s = ObjectState.of(o);
		return s != null && s.pending.containsKey(fm.getName());
	}

	private void storeRow(Object o, Set<Object> seen, List<Object> stored, Set<Object> again) throws Exception {
		// seen stops cycles and stores each object at most once per call.
		if (!seen.add(o)) {
			return;
		}
		PersistentObject po = persistent(o);
		// A new object gets a state with no key, tied to this repository.
		if (po.jsqlState() == null) {
			po.jsqlState(new ObjectState(null, repository));
		}
		JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(o.getClass());
		repository.validate(m);
		for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
			// References are stored before the row so their keys can be written into it; a
			// reference is followed when its field cascades or the referent is new.
			if (fm.isPersistentObject() && !isPending(o, fm)) {
				Object v = fm.get(o);
				if (v != null && (fm.cascades() || isTransient(v))) {
					storeRow(v, seen, stored, again);
				}
			}
		}
		// Touched just before the row is written, on insert and update alike.
		if (o instanceof DatedImpl) {
			((DatedImpl) o).touch();
		}
		writeRow(o, again);
		// stored keeps the order in which writeCollections later runs.
		stored.add(o);
		// Elements come after the row, so an element that refers back to this object finds its
		// key.
		for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
			if (fm.kind == Kind.COLLECTION && !isPending(o, fm)) {
				for (Object v : items(fm.get(o))) {
					if (v != null && (fm.cascades() || isTransient(v))) {
						storeRow(v, seen, stored, again);
					}
				}
			}
		}
	}

	/**
	 * A null collection counts as empty.
	 */
	private static Collection<?> items(Object coll) {
		return coll == null ? Collections.emptyList() : (Collection<?>) coll;
	}

	/** Inserts or updates o's row; o goes into again when it refers to an object without key yet. */
	private void writeRow(Object o, Set<Object> again) throws Exception {
		// Builds matching column and value lists; collections get no column here.
		ObjectState s = ((PersistentObject) o).jsqlState();
		JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(o.getClass());
		List<TableColumn> cols = new ArrayList<TableColumn>();
		List<Object> vals = new ArrayList<Object>();
		for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
			if (fm.kind == Kind.COLLECTION) {
				continue;
			}
			Object v = null;
			Object cls = null;
			// A pending reference is written back as it was loaded: ref holds the key and the
			// class.
			if (fm.isPersistentObject() && isPending(o, fm)) {
				Object[] ref = (Object[]) s.pending.get(fm.getName());
				v = ref[0];
				cls = ((Class<?>) ref[1]).getName();
			} else if (fm.isPersistentObject()) {
				Object ref = fm.get(o);
				if (ref != null) {
					v = ((PersistentObject) persistent(ref)).getKey();
					cls = ref.getClass().getName();
					// The referent has no key yet because it is still being stored in a cycle, so
					// the column gets null now and o is rewritten in store's second phase.
					if (v == null) {
						again.add(o);
					}
				}
			} else {
				v = fm.get(o);
				// XML fields are stored as their ClassTransformer text.
				if (fm.kind == Kind.XML && v != null) {
					v = new ClassTransformer(v).toString();
				}
			}
			cols.add(fm.column);
			vals.add(v);
			if (fm.classColumn != null) {
				cols.add(fm.classColumn);
				// The class column is null whenever the value is.
				vals.add(v == null ? null : cls);
			}
			if (fm.searchColumn != null) {
				cols.add(fm.searchColumn);
				// The search column holds the value's text upper-cased, e.g. "Smith" becomes
				// "SMITH".
				vals.add(v == null ? null : v.toString().toUpperCase());
			}
		}
		String table = m.getTableName();
		if (s.key != null) {
			List<String> sets = new ArrayList<String>();
			for (TableColumn c : cols) {
				sets.add(c.name + " = ?");
			}
			// With no columns there is nothing to update; if the update touches no row because the
			// row is gone, o falls through to a fresh insert that gives it a new key.
			if (cols.isEmpty() || write("update " + table + " set " + String.join(", ", sets) + " where id = ?", cols, vals, s.key) > 0) {
				modified(o);
				return;
			}
		}
		List<String> names = new ArrayList<String>();
		List<String> marks = new ArrayList<String>();
		for (TableColumn c : cols) {
			names.add(c.name);
			marks.add("?");
		}
		// A class with no mapped columns still gets a row, with the id left to the database.
		String insert = cols.isEmpty() ? "insert into " + table + " (id) values (DEFAULT)"
				: "insert into " + table + " (" + String.join(", ", names) + ") values (" + String.join(", ", marks) + ")";
		try (PreparedStatement ps = sql.prepareStatement(insert, Statement.RETURN_GENERATED_KEYS)) {
			set(ps, cols, vals);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				// Only the key before the first change in this transaction is kept, so rollback
				// returns a new object to null even if it is inserted twice.
				if (!undo.containsKey(o)) {
					undo.put(o, s.key);
				}
				s.key = keys.getInt(1);
			}
		}
		modified(o);
	}

	private int write(String query, List<TableColumn> cols, List<Object> vals, Integer key) throws SQLException {
		try (PreparedStatement ps = sql.prepareStatement(query)) {
			set(ps, cols, vals);
			// The key fills the placeholder after the SET values.
			ps.setInt(cols.size() + 1, key);
			return ps.executeUpdate();
		}
	}

	private static void set(PreparedStatement ps, List<TableColumn> cols, List<Object> vals) throws SQLException {
		for (int i = 0; i < cols.size(); i++) {
			Object v = toJDBC(vals.get(i));
			// Nulls go through setNull with the column's SQL type rather than setObject.
			if (v == null) {
				ps.setNull(i + 1, cols.get(i).getSQLType());
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	private void modified(Object o) {
		// The identity set keeps an object once; the list keeps its first position.
		if (modified.add(o)) {
			modifiedOrder.add(o);
		}
	}

	/** Writes where o's loaded collections' elements belong: junction rows, or their back reference. */
	private void writeCollections(Object o) throws Exception {
		Integer key = ((PersistentObject) o).jsqlState().key;
		for (JSQLFieldMapping fm : JSQLMappings.getJSQLMappingQuiet(o.getClass()).getJSQLFieldMappings()) {
			if (fm.kind != Kind.COLLECTION || isPending(o, fm)) {
				continue;
			}
			// Junction collections: the owner's rows are deleted and rewritten in the collection's
			// order, pos counting 0, 1, 2 over the elements written.
			if (fm.junctionTable != null) {
				update("delete from " + fm.junctionTable + " where " + fm.ownerColumn + " = ?", key);
				int pos = 0;
				for (Object v : items(fm.get(o))) {
					Object k = v instanceof PersistentObject ? ((PersistentObject) v).getKey() : null;
					// Elements without a key, or not persistent, are left out of the junction
					// table and use up no pos.
					if (k == null) {
						continue;
					}
					// With an element class column, each element's runtime class name is written
					// too.
					if (fm.elementClassColumn != null) {
						update("insert into " + fm.junctionTable + " (" + fm.ownerColumn + ", " + fm.elementColumn + ", "
								+ fm.elementClassColumn + ", pos) values (?, ?, ?, ?)", key, k, v.getClass().getName(), pos++);
					} else {
						update("insert into " + fm.junctionTable + " (" + fm.ownerColumn + ", " + fm.elementColumn
								+ ", pos) values (?, ?, ?)", key, k, pos++);
					}
				}
			} else {
				// Other collections are held by a back reference: fm.joinedFrom names the
				// element's field that points to the owner, and its column (and class column) is
				// set to the owner's key (and class).
				for (Object v : items(fm.get(o))) {
					Object k = v instanceof PersistentObject ? ((PersistentObject) v).getKey() : null;
					if (k == null) {
						continue;
					}
					JSQLClassMapping em = JSQLMappings.getJSQLMappingQuiet(v.getClass());
					JSQLFieldMapping back = em.getJSQLFieldMapping(fm.joinedFrom);
					if (back.classColumn != null) {
						update("update " + em.getTableName() + " set " + back.column.name + " = ?, " + back.classColumn.name
								+ " = ? where id = ?", key, o.getClass().getName(), k);
					} else {
						update("update " + em.getTableName() + " set " + back.column.name + " = ? where id = ?", key, k);
					}
				}
			}
		}
	}

	// ---- removing

	/** Deletes o and what its {@code @Dependent} fields hold; o becomes transient. */
	public boolean remove(Object o) throws Exception {
		return remove(o, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private boolean remove(Object o, Set<Object> seen) throws Exception {
		// Not persistent, already transient, or already reached in this call: nothing is deleted
		// and the result is false.
		if (!(o instanceof PersistentObject) || isTransient(o) || !seen.add(o)) {
			return false;
		}
		ObjectState s = ((PersistentObject) o).jsqlState();
		JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(o.getClass());
		repository.validate(m);
		for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
			if (fm.dependent) {
				// Lazy dependent fields are loaded first so their contents are known; a null
				// reference reaches remove as null and is skipped.
				fetch(o, fm);
				Object v = fm.get(o);
				// A single reference is treated as a one-element list.
				for (Object item : fm.kind == Kind.COLLECTION ? items(v) : Collections.singletonList(v)) {
					remove(item, seen);
				}
			}
			// The owner's junction rows are deleted whether or not the field is dependent.
			if (fm.junctionTable != null) {
				update("delete from " + fm.junctionTable + " where " + fm.ownerColumn + " = ?", s.key);
			}
		}
		// Dependents are deleted before the owner's row.
		int n = update("delete from " + m.getTableName() + " where id = ?", s.key);
		// As in writeRow, the first key in this transaction is kept, so rollback gives the object
		// its key back.
		if (!undo.containsKey(o)) {
			undo.put(o, s.key);
		}
		s.key = null;
		modified(o);
		// True only when a row was actually deleted.
		return n > 0;
	}

	/** Deletes all rows of m's class and its junction tables. */
	public void deleteAll(JSQLClassMapping m) throws SQLException {
		// Junction tables lose all their rows before the class table does. Objects in memory keep
		// their keys, nothing goes into undo and no listener is told.
		repository.validate(m);
		for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
			if (fm.junctionTable != null) {
				update("delete from " + fm.junctionTable);
			}
		}
		update("delete from " + m.getTableName());
	}

	// ---- reading

	/**
	 * The object of the current row of rs, whose columns are m's fields snippet. loaded holds the
	 * objects read so far in this query, by class and key.
	 */
	public Object read(ResultSet rs, JSQLClassMapping m, Map<String, Object> loaded) throws Exception {
		// Column 1 is the id; the mapped fields follow in mapping order from column 2.
		int key = rs.getInt(1);
		Class<?> c = m.getMappedClass();
		// Objects already read in this query are returned as they are, keyed by class name, "#"
		// and key, so repeated rows and cycles share one instance.
		Object o = loaded.get(c.getName() + "#" + key);
		if (o != null) {
			return o;
		}
		o = ReflectionCache.getCache(c).construct(true);
		// Registered before its fields are read, so a reference back to this object met while
		// loading resolves to it.
		loaded.put(c.getName() + "#" + key, o);
		ObjectState s = null;
		// Only a PersistentObject has a state to hold pending fields; other objects get everything
		// loaded now.
		if (o instanceof PersistentObject) {
			s = new ObjectState(key, repository);
			((PersistentObject) o).jsqlState(s);
		}
		int col = 2;
		List<Object[]> refs = new ArrayList<Object[]>();
		for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
			if (fm.kind == Kind.VALUE) {
				fm.set(o, value(rs, col++, fm.getTypeAsClass()));
			} else if (fm.kind == Kind.XML) {
				String xml = rs.getString(col++);
				fm.set(o, xml == null ? null : new ClassTransformer(fm.getTypeAsClass()).from(xml));
			} else if (fm.isPersistentObject()) {
				// getInt gives 0 for NULL, so wasNull tells whether the reference is missing.
				int ref = rs.getInt(col++);
				boolean none = rs.wasNull();
				// A plain reference takes its class from the field type; other reference kinds
				// read a class column next.
				Class<?> rc = fm.kind == Kind.REFERENCE ? fm.getTypeAsClass() : classNamed(rs.getString(col++));
				// A NULL key or a stored class that no longer exists leaves the field null.
				if (!none && rc != null) {
					refs.add(new Object[] { fm, ref, rc });
				} else {
					fm.set(o, null);
				}
			}
		}
		// References are resolved only after all of the row's columns are read, so load's nested
		// queries start then; required ones load now, others keep key and class in pending for
		// fetch.
		for (Object[] r : refs) {
			JSQLFieldMapping fm = (JSQLFieldMapping) r[0];
			if (s == null || fm.required) {
				fm.set(o, load((Class<?>) r[2], (Integer) r[1], loaded));
			} else {
				s.pending.put(fm.getName(), new Object[] { r[1], r[2] });
			}
		}
		// Collections follow the same rule, left pending with a marker instead of a key.
		for (JSQLFieldMapping fm : m.getJSQLFieldMappings()) {
			if (fm.kind == Kind.COLLECTION) {
				if (s == null || fm.required) {
					fill(o, fm, loadCollection(o, fm, key, loaded));
				} else {
					s.pending.put(fm.getName(), ObjectState.COLLECTION);
				}
			}
		}
		return o;
	}

	/**
	 * A null name gives null; a stored class that is missing is logged and also gives null.
	 */
	private static Class<?> classNamed(String name) {
		try {
			return name == null ? null : Class.forName(name);
		} catch (ClassNotFoundException e) {
			log.warn("Stored class not present: " + name);
			return null;
		}
	}

	private static Object value(ResultSet rs, int i, Class<?> t) throws Exception {
		Object v;
		// Numeric and boolean getters return 0 or false for NULL; the wasNull check at the end
		// turns that into null.
		if (t == int.class || t == Integer.class) {
			v = rs.getInt(i);
		} else if (t == long.class || t == Long.class) {
			v = rs.getLong(i);
		} else if (t == short.class || t == Short.class) {
			v = rs.getShort(i);
		} else if (t == byte.class || t == Byte.class) {
			v = rs.getByte(i);
		} else if (t == double.class || t == Double.class) {
			v = rs.getDouble(i);
		} else if (t == float.class || t == Float.class) {
			v = rs.getFloat(i);
		} else if (t == boolean.class || t == Boolean.class) {
			v = rs.getBoolean(i);
		} else if (Date.class.isAssignableFrom(t)) {
			Timestamp ts = rs.getTimestamp(i);
			// A Date subclass is built through its constructor taking milliseconds, e.g.
			// java.sql.Timestamp(long).
			v = ts == null ? null : t == Date.class ? new Date(ts.getTime()) : t.getConstructor(long.class).newInstance(ts.getTime());
		} else {
			// Other types are parsed from their text by FieldMappingImpl; a NULL string returns
			// null directly.
			String s = rs.getString(i);
			return s == null ? null : FieldMappingImpl.getTypeValueFromString(t, s);
		}
		return rs.wasNull() ? null : v;
	}

	/** The stored object of class c and key, or null if there is none. */
	private Object load(Class<?> c, Integer key, Map<String, Object> loaded) throws Exception {
		// The per-query map is checked first, so no query runs for an object already read.
		Object o = loaded.get(c.getName() + "#" + key);
		if (o != null) {
			return o;
		}
		JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(c);
		repository.validate(m);
		try (PreparedStatement ps = prepare(m.getSelect() + " where " + m.getSQLTableAbbreviation() + ".id = ?", new Object[] { key });
				ResultSet rs = ps.executeQuery()) {
			// No row gives null, not an exception.
			return rs.next() ? read(rs, m, loaded) : null;
		}
	}

	private List<Object> loadCollection(Object owner, JSQLFieldMapping fm, Integer key, Map<String, Object> loaded) throws Exception {
		List<Object> items = new ArrayList<Object>();
		// An owner without a key was never stored and has no elements.
		if (key == null) {
			return items;
		}
		if (fm.junctionTable != null) {
			// All junction rows are read before any element is loaded, since load runs queries of
			// its own; order by pos gives back the order writeCollections wrote.
			List<Object[]> refs = new ArrayList<Object[]>();
			String cls = fm.elementClassColumn == null ? "" : ", " + fm.elementClassColumn;
			try (PreparedStatement ps = prepare("select " + fm.elementColumn + cls + " from " + fm.junctionTable + " where "
					+ fm.ownerColumn + " = ? order by pos", new Object[] { key }); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					refs.add(new Object[] { rs.getInt(1), fm.elementClassColumn == null ? fm.elementType : classNamed(rs.getString(2)) });
				}
			}
			for (Object[] r : refs) {
				// Elements whose class is missing or whose row is gone are dropped.
				Object item = r[1] == null ? null : load((Class<?>) r[1], (Integer) r[0], loaded);
				if (item != null) {
					items.add(item);
				}
			}
			return items;
		}
		// Back-referenced elements are found by querying each stored class given for the element
		// type, filtering on the back-reference column (and the owner's class when there is a
		// class column), ordered by id within each class.
		for (Class<?> ec : JSQLMappings.getStoredClasses(fm.elementType)) {
			JSQLClassMapping em = JSQLMappings.getJSQLMappingQuiet(ec);
			repository.validate(em);
			JSQLFieldMapping back = em.getJSQLFieldMapping(fm.joinedFrom);
			String a = em.getSQLTableAbbreviation() + ".";
			String where = a + back.column.name + " = ?" + (back.classColumn == null ? "" : " and " + a + back.classColumn.name + " = ?");
			Object[] params = back.classColumn == null ? new Object[] { key } : new Object[] { key, owner.getClass().getName() };
			try (PreparedStatement ps = prepare(em.getSelect() + " where " + where + " order by " + a + "id", params);
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Object item = read(rs, em, loaded);
					ObjectState.written(item, back.getName());
					// Each element's back field is set to this owner instance.
					back.set(item, owner);
					items.add(item);
				}
			}
		}
		return items;
	}

	/** Puts the items in o's collection field: into the collection it holds, else a new one. */
	@SuppressWarnings("unchecked")
	private static void fill(Object o, JSQLFieldMapping fm, List<Object> items) throws Exception {
		// An existing collection is kept and refilled, so other holders of it see the new items.
		Object coll = fm.getField().get(o);
		if (coll == null) {
			Class<?> t = fm.getTypeAsClass();
			// For an interface or abstract type, a Set type gets a LinkedHashSet and any other an
			// ArrayList, e.g. Set gives LinkedHashSet and List or Collection give ArrayList; a
			// concrete type such as HashSet is constructed as declared.
			if (t.isInterface() || Modifier.isAbstract(t.getModifiers())) {
				coll = java.util.Set.class.isAssignableFrom(t) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
			} else {
				coll = ReflectionCache.getCache(t).construct(true);
			}
			fm.getField().set(o, coll);
		}
		((Collection<Object>) coll).clear();
		((Collection<Object>) coll).addAll(items);
	}

	/** Loads o's field now if it is lazy and still unloaded. */
	void fetch(Object o, JSQLFieldMapping fm) throws Exception {
		ObjectState s = ObjectState.of(o);
		// The pending entry is removed first, so each field loads at most once; no state, no
		// mapping or nothing pending means nothing to do.
		Object p = s == null || fm == null ? null : s.pending.remove(fm.getName());
		if (p == null) {
			return;
		}
		// A fresh map: objects loaded here share instances only among themselves.
		Map<String, Object> loaded = new java.util.HashMap<String, Object>();
		if (p == ObjectState.COLLECTION) {
			fill(o, fm, loadCollection(o, fm, s.key, loaded));
		} else {
			Object[] ref = (Object[]) p;
			fm.set(o, load((Class<?>) ref[1], (Integer) ref[0], loaded));
		}
	}
}
