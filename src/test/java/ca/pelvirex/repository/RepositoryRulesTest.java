/*
 * Exercises the object repository end to end on an embedded Derby database. Its URL is set as a
 * system property before any test and cleared after all, and Derby is then shut down. Before each
 * test every stored class is deleted. The tests cover table and column naming, stored references,
 * interface references and collections, required and later-loaded fields, removal of @Dependent
 * children, transaction outcomes of RepositoryManager.exec, paging and ordering, adding columns to
 * an older table, and notification of modifications.
 */
package ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.annotations.Dependent;
import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.notify.condition.NotificationListener;
import ca.pelvirex.java.notify.condition.NotificationSource;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.query.QueryContext.OrderField;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.xml.io.ClassTransformer;

import doc.walkthru.Album;
import doc.walkthru.AlbumImpl;
import doc.walkthru.AlbumTrack;
import doc.walkthru.ArtistImpl;
import doc.walkthru.Group;
import doc.walkthru.GroupImpl;
import doc.walkthru.TrackImpl;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.ca.pelvirex.repository.Person;

/**
 * The repository's rules, on an embedded Derby database in a temporary folder, with the
 * walkthrough's classes and a tree of Nodes.
 */
public class RepositoryRulesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the Derby URL so that shutDown can append ";shutdown=true" to the same database.
	 */
	private static String db;

	/** A tree: the children belong to their parent and are loaded with it. */
	public static class Node {
		@StringLength(32)
		String name;
		@JoinedFrom("children")
		Node parent;
		@Required
		@Dependent
		List<Node> children = new ArrayList<Node>();

		protected Node() {
		}

		Node(String name) {
			this.name = name;
		}

		/**
		 * Links both ways and returns the child, so calls chain: root.add(child).add(grandchild)
		 * builds three levels.
		 */
		Node add(Node child) {
			children.add(child);
			child.parent = this;
			return child;
		}
	}

	@BeforeClass
	public static void useTemporaryDatabase() {
		db = "jdbc:derby:" + tmp.getRoot() + "/db";
		// The system property named by CFG_URL points the repository these tests use at a database
		// in the class's temporary folder.
		System.setProperty(RepositoryManager.CFG_URL.getName(), db);
	}

	@AfterClass
	public static void shutDown() {
		System.clearProperty(RepositoryManager.CFG_URL.getName());
		try {
			DriverManager.getConnection(db + ";shutdown=true");
		} catch (SQLException e) {
			// the expected answer to a shutdown
		}
	}

	@Before
	public void empty() {
		// Every class the tests store is deleted, so counts such as the three Nodes or the one
		// group start from zero.
		JSQLQuery.deleteObjects(Person.class, Node.class, AlbumImpl.class, AlbumTrack.class, TrackImpl.class, ArtistImpl.class, GroupImpl.class);
	}

	private static Person person(String first, String last) {
		// Every person shares the same address, so tests tell people apart by first and last name.
		return new Person(first, last, "1 Main St.", "Here", "T0T 0T0");
	}

	private static int count(String lastName) {
		// The transaction test gives all its people the last name Tx, so a count of 1 means only
		// the committed one is stored.
		return JSQLQuery.getObjectByFieldQuery(Person.class, "lastName", lastName).getObjects().size();
	}

	@Test
	public void namesTablesColumnsAndJunctionTables() {
		JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(Person.class);
		// Tables get an alias after their name: person p, group_ g, album_track atx. Columns list
		// id first, then camel-case fields as underscored names such as first_name.
		assertEquals("person p", m.getSQLTableSnippet());
		assertEquals("p.id, p.first_name, p.last_name, p.address, p.city, p.postal, p.height_in_cms", m.getSQLGetFieldsSnippet());
		JSQLFieldMapping members = JSQLMappings.getJSQLMappingQuiet(GroupImpl.class).getJSQLFieldMapping("members");
		assertEquals("group_ g", JSQLMappings.getJSQLMappingQuiet(GroupImpl.class).getSQLTableSnippet());
		// members is held in the junction table artist_group_. Its owner column is the table name
		// group_ plus _id, hence group__id; the element column is artist_id.
		assertEquals("artist_group_ group__id artist_id", members.junctionTable + " " + members.ownerColumn + " " + members.elementColumn);
		JSQLFieldMapping performer = JSQLMappings.getJSQLMappingQuiet(TrackImpl.class).getJSQLFieldMapping("performer");
		// performer gets performer_class besides performer_id to record the class of the
		// referenced row; AlbumTrack's album reference gets no class column.
		assertEquals("performer_id performer_class", performer.getSQLColumnName() + " " + performer.classColumn);
		JSQLClassMapping at = JSQLMappings.getJSQLMappingQuiet(AlbumTrack.class);
		assertEquals("album_track atx", at.getSQLTableSnippet());
		assertNull(at.getJSQLFieldMapping("album").classColumn);
		assertEquals("album_id", at.getJSQLFieldMapping("album").getSQLColumnName());
	}

	@Test
	public void storesAndFindsReferencesInterfaceReferencesAndCollections() throws Exception {
		ArtistImpl atom = new ArtistImpl("Atom Heart");
		atom.addLink(new URL("http://example.org/atom"));
		GroupImpl datacide = new GroupImpl("DATacide");
		datacide.addMember(atom);
		AlbumImpl flowerhead = new AlbumImpl("Flowerhead", datacide);
		flowerhead.addTrack(new TrackImpl("Deep Chair", datacide, "14:05"));
		// Only the album is passed to add. Its group, member and track are stored through it, so
		// atom, never passed itself, is no longer transient.
		Repo.add(flowerhead);
		assertFalse(Repo.isTransient(atom));

		// The key is passed as a string, hence the "" prefix, and the query is made through the
		// Album interface.
		Album album = JSQLQuery.getByKeyQuery(Album.class, "" + ((PersistentObject) flowerhead).getKey()).getObject();
		assertEquals("DATacide - Flowerhead", album.toString());
		assertEquals("Deep Chair", album.getTracks().get(0).getName());
		assertEquals("DATacide", album.getTracks().get(0).getPerformer().getName());
		// AlbumImpl's tracks field holds AlbumTrack rows, read by reflection; each must point back
		// to an album with the same key.
		AlbumTrack track = (AlbumTrack) field(album, AlbumImpl.class, "tracks").get(0);
		assertEquals(((PersistentObject) album).getKey(), ((PersistentObject) track.getAlbum()).getKey());

		ArtistImpl stored = JSQLQuery.getObjectByFieldQuery(ArtistImpl.class, "name", "Atom Heart").getObject();
		List<Group> groups = stored.getGroups();
		assertEquals("DATacide", groups.get(0).getName());
		// From the stored artist the test reaches its groups, and through a group its albums.
		assertEquals("[DATacide - Flowerhead]", groups.get(0).getDiscography().toString());

		// read back from its XML, the group is the stored one: storing it updates its row
		GroupImpl fromXML = (GroupImpl) new ClassTransformer(GroupImpl.class).from(new ClassTransformer(groups.get(0)).toString());
		// The key survives the XML round trip, so update writes the existing row; the single
		// GroupImpl found shows no second row was inserted.
		assertEquals(((PersistentObject) datacide).getKey(), ((PersistentObject) fromXML).getKey());
		Repo.update(fromXML);
		assertEquals(1, JSQLQuery.getAllObjectsQuery(GroupImpl.class).getObjects().size());
	}

	@Test
	public void loadsRequiredFieldsWithTheOwnerAndOthersWhenRead() throws Exception {
		ArtistImpl atom = new ArtistImpl("Atom Heart");
		atom.addLink(new URL("http://example.org/atom"));
		GroupImpl datacide = new GroupImpl("DATacide");
		datacide.addMember(atom);
		Repo.update(datacide);

		GroupImpl group = JSQLQuery.getAllObjectsQuery(GroupImpl.class).getObjects().get(0);
		// The group's members come loaded with the group. The member's links field stays empty
		// until getLinks fills it.
		ArtistImpl member = (ArtistImpl) field(group, GroupImpl.class, "members").get(0);
		assertEquals("Atom Heart", member.getName());
		assertTrue(field(member, doc.walkthru.PerformerImpl.class, "links").isEmpty());
		assertEquals("[http://example.org/atom]", member.getLinks().toString());

		ArtistImpl other = JSQLQuery.getAllObjectsQuery(ArtistImpl.class).getObjects().get(0);
		((PersistentObject) other).fetchField("links");
		assertEquals(1, field(other, doc.walkthru.PerformerImpl.class, "links").size());
	}

	/**
	 * Reads a private list field declared on c by reflection, so tests see what has been loaded
	 * without calling a getter that loads it.
	 */
	private static List<?> field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (List<?>) f.get(o);
	}

	@Test
	public void removesDependentsWithTheirOwner() throws Exception {
		Node root = new Node("root");
		// Builds root, then child, then grandchild; one update stores all three Nodes.
		root.add(new Node("child")).add(new Node("grandchild"));
		Repo.update(root);
		assertEquals(3, JSQLQuery.getAllObjectsQuery(Node.class).getObjects().size());

		Node loaded = JSQLQuery.getObjectByFieldQuery(Node.class, "name", "root").getObject();
		Node child = loaded.children.get(0);
		// assertSame: the child's parent is the very root instance that was loaded, not a second
		// copy.
		assertSame(loaded, child.parent);
		assertEquals("grandchild", child.children.get(0).name);

		// Removing the root deletes its dependents too: no Nodes remain and the child object
		// becomes transient. Updating loaded afterwards inserts all three again.
		assertTrue(Repo.remove(loaded));
		assertEquals(0, JSQLQuery.getAllObjectsQuery(Node.class).getObjects().size());
		assertTrue(Repo.isTransient(child));
		Repo.update(loaded);
		assertEquals(3, JSQLQuery.getAllObjectsQuery(Node.class).getObjects().size());
	}

	@Test
	public void commitsOnTrueAndRollsBackOnFalseAndOnAThrow() {
		final Person kept = person("Kept", "Tx");
		// exec commits when run returns true and returns the operation's value field, set inside
		// run.
		assertEquals("done", RepositoryManager.exec(new RepositoryOperation() {
			public boolean run(Transaction tx) {
				Repo.update(kept);
				value = "done";
				return true;
			}
		}));
		final Person dropped = person("Dropped", "Tx");
		// Returning false rolls back, so dropped stays transient.
		RepositoryManager.exec(new RepositoryOperation() {
			public boolean run(Transaction tx) {
				Repo.update(dropped);
				return false;
			}
		});
		assertTrue(Repo.isTransient(dropped));
		try {
			// A checked exception from run rolls the work back and reaches the caller wrapped in
			// ObjectRepositoryError, with the exception as its cause.
			RepositoryManager.exec(new RepositoryOperation() {
				public boolean run(Transaction tx) throws IOException {
					Repo.update(person("Thrown", "Tx"));
					throw new IOException("failed");
				}
			});
			fail();
		} catch (ObjectRepositoryError e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		// Of Kept, Dropped and Thrown, only Kept is stored.
		assertEquals(1, count("Tx"));
	}

	@Test
	public void pagesAndOrders() {
		// Stored as B D A E C. Descending by first name they read E D C B A, so getObjects(1, 2)
		// gives D and C, and getSuperSetSize still reports all 5.
		for (String first : new String[] { "B", "D", "A", "E", "C" }) {
			Repo.update(person(first, "Page"));
		}
		QueryContext<Person> q = JSQLQuery.getObjectByFieldQuery(Person.class, "lastName", "Page");
		q.setOrderFields(new OrderField[] { new OrderField("firstName", OrderField.Ordering.DESCENDING) });
		SubList<Person> page = q.getObjects(1, 2);
		assertEquals(5, page.getSuperSetSize());
		assertEquals(1, page.getStartPos());
		// The first six characters hold the name; the rest of toString holds the address and
		// height.
		assertEquals("D Page", page.get(0).toString().substring(0, 6));
		assertEquals("C Page", page.get(1).toString().substring(0, 6));
		ResultIterator<Person> it = q.getObjectIterator();
		assertTrue(it.next().toString().startsWith("E Page"));
		// Only the first element is read, so the iterator is closed by hand.
		it.close();
	}

	@Test
	public void addsTheColumnsATableLacksWhenItsClassGainedFields() throws Exception {
		// A separate database, old, gets a person table with only id and first_name and one row,
		// standing for a class that later gained fields.
		JDBCRepository repo = JDBCRepository.createFor("jdbc:derby:" + tmp.getRoot() + "/old", null, null);
		try (Connection c = repo.createSQLConnection()) {
			c.createStatement().executeUpdate("create table person (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, first_name VARCHAR(64))");
			c.createStatement().executeUpdate("insert into person (first_name) values ('Old')");
			c.commit();
		}
		ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			Transaction tx = conn.getTransaction();
			Repo.update(person("New", "Upgrade"));
			// After the update, the old row is expected to read null text and 0 cm for the columns
			// it lacked, next to the new person.
			assertEquals("[Old null, null, null null (0 cm), New Upgrade, 1 Main St., Here T0T 0T0 (0 cm)]",
					JSQLQuery.getAllObjectsQuery(Person.class).getObjects(tx).toString());
			assertTrue(conn.getStoredClasses().contains(Person.class));
			tx.commitTransaction();
		} finally {
			// The connection goes back to the repository in finally, whether or not the assertions
			// pass.
			conn.returnToRepository();
		}
		try {
			// The second database is shut down the way shutDown closes the main one.
			DriverManager.getConnection("jdbc:derby:" + tmp.getRoot() + "/old;shutdown=true");
		} catch (SQLException e) {
			// shut down
		}
	}

	@Test
	public void notifiesListenersOfCommittedModifications() {
		final List<Object> heard = new ArrayList<Object>();
		// Storing p notifies once with p itself, and an operation that returns false notifies
		// nobody. Removing p notifies again, and storing a Node, which is not a Person, does not.
		RepositoryNotificationCondition.notifyOnModify(Person.class, new NotificationListener() {
			public void onNotify(NotificationSource source, NotificationCondition condition) {
				heard.add(((RepositoryNotificationCondition) condition).getPersistentObject());
			}
		});
		Person p = person("Heard", "Notify");
		Repo.update(p);
		assertEquals(1, heard.size());
		assertSame(p, heard.get(0));
		RepositoryManager.exec(new RepositoryOperation() {
			public boolean run(Transaction tx) {
				Repo.update(person("Unheard", "Notify"));
				return false;
			}
		});
		assertEquals(1, heard.size());
		Repo.remove(p);
		assertEquals(2, heard.size());
		Repo.update(new Node("not a person"));
		assertEquals(2, heard.size());
	}
}
