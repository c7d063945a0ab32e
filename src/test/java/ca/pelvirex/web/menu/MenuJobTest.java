/*
 * Starts WebService in a temporary "site" folder that holds a bootstrap menu of its own. One
 * Browser stays anonymous, and the other logs in as admin to call MenuService over /svc. Tests run
 * in name order and build on one another: the edits of "c", the upload of "e" and the rename and
 * rename back of "f" all show up in the menu that "z" dumps after stopping the server.
 * programsImportTestAndDumpAMenuFile sorts between "f" and "z", but it works in a folder of its
 * own and does not use the server.
 */
package ca.pelvirex.web.menu;

import static ca.pelvirex.Jobs.copy;
import static ca.pelvirex.Jobs.freePort;
import static ca.pelvirex.Jobs.java;
import static ca.pelvirex.Jobs.run;
import static ca.pelvirex.Jobs.serve;
import static ca.pelvirex.Jobs.start;
import static ca.pelvirex.Jobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import ca.pelvirex.Jobs.Browser;
import ca.pelvirex.web.WebService;

/**
 * The menu jobs: WebService, started in a temporary working directory with a bootstrap menu of its
 * own, imports it, shows each user's menu in every page and lets the administrator edit it over
 * /svc; the restore at the next start (MenuDumper runs it) adds nothing twice; Menu, MenuTester and
 * MenuDumper on a menu file. Tests run in name order: "z" stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The service name and "?exec=" prefix; the method signature is appended to it.
	 */
	private static final String SVC = "/svc/ca.pelvirex.web.menu.MenuService?exec=";
	/**
	 * Passed to child JVMs, with a path relative to the working directory, which holds a copy of
	 * etc/logging.xml.
	 */
	private static final String LOG4J = "-Dlog4j.configuration=file:etc/logging.xml";
	private static File dir;
	private static Process server;
	private static Browser admin, anonymous;

	@BeforeClass
	public static void startServer() throws Exception {
		// A named subfolder, so the programs test can make a sibling folder under the same root.
		dir = tmp.newFolder("site");
		for (String path : new String[] {"html", "var", "lib", "etc/logging.xml"}) {
			copy(path, dir);
		}
		write(dir, "html/docs/faq.page", new String(Files.readAllBytes(new File("html/index.page").toPath())));
		// Both images exist so the FAQ item can show its "_sel" image when it is selected, as test
		// "b" expects.
		write(dir, "html/docs/faq.png", "png");
		write(dir, "html/docs/faq_sel.png", "png");
		// Admin needs the MenuService.edit permission, and Recording has a plugin but no href. The
		// pos values set the order among siblings.
		write(dir, "etc/menu.bootstrap.xml", """
				<menu-item-impl type="ca.pelvirex.web.menu.MenuItemImpl"><path>/</path><name>/</name><children>
				  <item><path>/Docs</path><name>Docs</name><href>/docs/</href><pos>1</pos><children>
				    <item><path>/Docs/FAQ</path><name>FAQ</name><href>/docs/faq.page</href><pos>1</pos></item>
				    <item><path>/Docs/Guide</path><name>Guide</name><href>/docs/guide.page</href><pos>2</pos></item>
				  </children></item>
				  <item><path>/Admin</path><name>Admin</name><href>/admin/</href><pos>2</pos>
				    <permission>ca.pelvirex.web.menu.MenuService.edit</permission></item>
				  <item><path>/Recording</path><name>Recording</name><pos>3</pos>
				    <plugin>ca.pelvirex.web.test.RecordingMenuPlugin</plugin></item>
				</children></menu-item-impl>""");
		// The password is set before is.initialized is written and before the server runs.
		start(java(dir, WebService.class.getName(), "--admin-pass"), "secret1\nsecret1\n").waitFor();
		write(dir, "is.initialized", "");
		int port = freePort();
		server = serve(dir, "", WebService.class.getName(), "-b", "127.0.0.1", "-p", "" + port);
		admin = new Browser("http://127.0.0.1:" + port);
		anonymous = new Browser("http://127.0.0.1:" + port);
		get(anonymous, "/");
		get(admin, "/");
		get(admin, "/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static String get(Browser b, String path) throws IOException {
		HttpURLConnection c = b.get(path, "curl");
		// For status 400 and above the error stream is read, because getInputStream would throw;
		// the status code leads the result.
		return c.getResponseCode() + " " + new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
				StandardCharsets.UTF_8);
	}

	/** A MenuService call: the signature, then name/value pairs. */
	private static String svc(Browser b, String sig, String... args) throws IOException {
		String q = SVC + sig;
		for (int i = 0; i < args.length; i += 2) {
			q += "&" + args[i] + "=" + URLEncoder.encode(args[i + 1], StandardCharsets.UTF_8);
		}
		String reply = get(b, q);
		// Any non-200 status or an exception element in the reply fails the test, so callers only
		// ever get successful replies.
		assertTrue(reply, reply.startsWith("200 ") && !reply.contains("<exception"));
		return reply;
	}

	private static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<String>();
		// Collects group 1 of each match in order of appearance.
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}

	/** The names in the user's resolved menu, in order (the root "/" first). */
	private static String names(Browser b) throws IOException {
		return String.join(",", all("<name>([^<]*)</name>", svc(b, "getCurrentMenu(String)")));
	}

	private static String keyOf(String path) throws IOException {
		// The first numeric key attribute of the item found by path; the move, enable, delete and
		// update calls take this key.
		return all("key=\"(\\d+)\"", svc(admin, "getMenuItemByPath(String)", "path", path)).get(0);
	}

	private static String addChild(String parent, String name, String href) throws IOException {
		// The child is sent as XML, with child_type naming its class. An empty parent adds at the
		// root. The first path in the reply is the new item's path, for example "/Docs/Howto".
		String reply = svc(admin, "addChild(String,MenuItem)", "parentPathOrNull", parent, "child_type", MenuItemImpl.class.getName(),
				"child", "<menu-item-impl><name>" + name + "</name><href>" + href + "</href></menu-item-impl>");
		return all("<path>([^<]*)</path>", reply).get(0);
	}

	@Test
	public void a_theBootstrapIsImportedAndTheMenuLeavesOutWhatTheUserMayNotUse() throws Exception {
		// Importing renames the bootstrap file with ".imported" added.
		assertTrue(new File(dir, "etc/menu.bootstrap.xml.imported").exists());
		assertFalse(new File(dir, "etc/menu.bootstrap.xml").exists());
		// Admin is missing for the anonymous user because of its permission. The plugin item shows
		// as "start recording", not by its own name.
		assertEquals("/,Docs,FAQ,Guide,start recording", names(anonymous));
		assertEquals("/,Docs,FAQ,Guide,Admin,start recording", names(admin));

		String selected = svc(anonymous, "getCurrentMenu(String)", "itemID", "/Docs/FAQ");
		// With itemID "/Docs/FAQ", each item on the chain from the root down to FAQ is marked
		// selected.
		assertEquals("[/, Docs, FAQ]", all("selected=\"true\"[^>]*>\\s*(?:<path>[^<]*</path>\\s*)?<name>([^<]*)</name>", selected).toString());
	}

	@Test
	public void b_everyPageShowsTheUsersMenuWithTheSelectedItemAndItsImage() throws Exception {
		String page = get(anonymous, "/docs/faq.page");
		// Selected items get class "selected", and FAQ shows its "_sel" image.
		assertTrue(page, page.contains("<li class=\"selected\"><a href=\"/docs/\">Docs</a><ul><li class=\"selected\">"
				+ "<a href=\"/docs/faq.page\"><img alt=\"\" src=\"/docs/faq_sel.png\"/>FAQ</a></li><li><a href=\"/docs/guide.page\">Guide</a>"));
		assertFalse(page, page.contains("/admin/"));
		assertTrue(get(admin, "/").contains("<li><a href=\"/admin/\">Admin</a></li>"));
	}

	@Test
	public void c_theAdministratorEditsTheMenuAndEachChangeIsExported() throws Exception {
		// An anonymous caller with a browser user agent gets a redirect to the login page, and
		// nothing is added.
		assertTrue(anonymous.get(SVC + "addChild(String,MenuItem)&child_type=" + MenuItemImpl.class.getName()
				+ "&child=%3Cmenu-item-impl%3E%3Cname%3EX%3C/name%3E%3C/menu-item-impl%3E", "Mozilla/5.0").getHeaderField("Location")
				.startsWith("/admin/security/login.page"));
		// New root items go after the existing ones, so News and Blog come last.
		assertEquals("/News", addChild("", "News", "/news/"));
		assertEquals("/Blog", addChild("", "Blog", "/blog/"));
		assertEquals("/Docs/Howto", addChild("/Docs", "Howto", "/docs/howto.page"));
		assertEquals("/,Docs,FAQ,Guide,Howto,Admin,start recording,News,Blog", names(admin));

		// The first two calls try to move an item past an end and change nothing: Docs is already
		// first and Blog already last. Only FAQ moves, giving Docs children Guide, FAQ, Howto.
		svc(admin, "moveUp(Object)", "key", keyOf("/Docs"));
		svc(admin, "moveDown(Object)", "key", keyOf("/Blog"));
		svc(admin, "moveDown(Object)", "key", keyOf("/Docs/FAQ"));
		assertEquals("/,Docs,Guide,FAQ,Howto,Admin,start recording,News,Blog", names(admin));
		// Blog moves up past News and FAQ moves back, giving Blog,News and FAQ,Guide,Howto.
		svc(admin, "moveUp(Object)", "key", keyOf("/Blog"));
		svc(admin, "moveUp(Object)", "key", keyOf("/Docs/FAQ"));
		assertEquals("/,Docs,FAQ,Guide,Howto,Admin,start recording,Blog,News", names(admin));

		// A disabled item drops out of the current menu but stays in the stored one, as the XML
		// below shows. Renaming FAQ also changes its path to /Docs/Questions.
		svc(admin, "setEnabled(Object,boolean)", "key", keyOf("/Docs/Howto"), "b", "false");
		svc(admin, "deleteItem(Object)", "itemKey", keyOf("/Docs/Guide"));
		svc(admin, "update(MenuItem)", "toEdit_key", keyOf("/Docs/FAQ"), "toEdit_name", "Questions");
		assertEquals("/,Docs,Questions,Admin,start recording,Blog,News", names(admin));
		assertTrue(svc(admin, "getMenu()").contains("<path>/Docs/Questions</path>"));

		HttpURLConnection xml = admin.get(SVC + "getMenuXML()", "curl");
		// The XML is served as an attachment named menu.xml.
		assertTrue(xml.getHeaderField("Content-Disposition").contains("menu.xml"));
		assertTrue(new String(xml.getInputStream().readAllBytes()).contains("<path>/Docs/Howto</path>"));
		// The import renamed the bootstrap file, yet the edits write it again, with the changes in
		// it.
		String exported = new String(Files.readAllBytes(new File(dir, "etc/menu.bootstrap.xml").toPath()));
		assertTrue(exported, exported.contains("<path>/Docs/Questions</path>") && exported.contains("<path>/Blog</path>"));
		// The bundle of /Blog, which has no plugin of its own, still lists the plugin class.
		assertTrue(svc(admin, "getMenuItemBundle(Object)", "key", keyOf("/Blog")).contains("<plugClass>" + "ca.pelvirex.web.test.RecordingMenuPlugin"));
	}

	@Test
	public void d_theRecordingItemsStartAndStopARecording() throws Exception {
		String start = "/svc/ca.pelvirex.web.test.TesterService?exec=startRecording()";
		String stop = "/svc/ca.pelvirex.web.test.TesterService?exec=stopRecording()";
		// The plugin item's link switches between start and stop with the recording state.
		assertTrue(get(admin, "/").contains("<a href=\"" + start + "\">start recording</a>"));
		assertTrue(get(admin, start).startsWith("200 "));
		assertTrue(get(admin, "/").contains("<a href=\"" + stop + "\">stop recording</a>"));
		assertTrue(get(admin, stop).startsWith("200 "));
		assertTrue(get(admin, "/").contains("<a href=\"" + start + "\">start recording</a>"));
	}

	@Test
	public void e_anUploadedMenuIsMergedEachItemWithItsPathAndOnlyOnce() throws Exception {
		// A multipart body built by hand with boundary "XX". Its items carry no paths, so the
		// paths have to be derived on loading.
		byte[] upload = ("--XX\r\nContent-Disposition: form-data; name=\"is\"; filename=\"menu.xml\"\r\n\r\n<menu-item-impl type=\""
				+ MenuItemImpl.class.getName() + "\"><name>/</name><children><item><name>Shop</name><href>/shop/</href><children>"
				+ "<item><name>Cart</name><href>/shop/cart.page</href></item></children></item></children></menu-item-impl>\r\n--XX--\r\n").getBytes();
		// Loading the same menu twice must still leave one /Shop and one /Shop/Cart, because items
		// are merged by path.
		for (int i = 0; i < 2; i++) {
			assertEquals(200, admin.post(SVC + "loadMenu(InputStream)", "multipart/form-data; boundary=XX", upload).getResponseCode());
		}
		assertEquals("[/Shop, /Shop/Cart]", all("<path>(/Shop[^<]*)</path>", svc(admin, "getMenu()")).toString());
	}

	@Test
	public void f_aRenamedItemTakesThePathsBelowItAlong() throws Exception {
		// The child's path follows the rename. The second update renames it back so "z" still sees
		// /Shop.
		svc(admin, "update(MenuItem)", "toEdit_key", keyOf("/Shop"), "toEdit_name", "Store");
		assertEquals("[/Store, /Store/Cart]", all("<path>(/S[^<]*)</path>", svc(admin, "getMenu()")).toString());
		svc(admin, "update(MenuItem)", "toEdit_key", keyOf("/Store"), "toEdit_name", "Shop");
	}

	@Test
	public void z_theRestoreAtTheNextStartAddsNothingTwice() throws Exception {
		// @AfterClass will later destroy and await the already ended process again.
		stopServer();
		// MenuDumper runs in its own JVM on the same working directory, and its output from the
		// "MenuDumper - Menu:" marker on is parsed.
		String out = run(dir, "", LOG4J, "test.ca.pelvirex.menu.MenuDumper");
		String menu = out.substring(out.indexOf("MenuDumper - Menu:"));
		// Each path appears once: Howto is kept though disabled, Guide is gone, and the restore at
		// start added no copies.
		assertEquals("[/, /Docs, /Docs/Questions, /Docs/Howto, /Admin, /Recording, /News, /Blog, /Shop, /Shop/Cart]", all("<path>([^<]*)</path>", menu).toString());
		assertTrue(new File(dir, "etc/menu.bootstrap.xml.imported").exists());
	}

	@Test
	public void programsImportTestAndDumpAMenuFile() throws Exception {
		File here = tmp.newFolder("programs");
		copy("etc/logging.xml", here);
		write(here, "menu.xml", """
				<menu><name>/</name><children>
				  <item><name>Docs</name><href>/docs/</href><children>
				    <item><name>Guide</name><href>/docs/guide.page</href><children>
				      <item><name>Install</name><href>/docs/install.page</href></item>
				    </children></item>
				  </children></item>
				  <item><name>About</name><href>/about.page</href></item>
				</children></menu>""");
		// The file's items have no paths; importing derives them from the names, such as
		// /Docs/Guide/Install.
		run(here, "", Menu.class.getName(), "menu.xml");
		String tested = run(here, "", LOG4J, "test.ca.pelvirex.menu.MenuTester");
		assertTrue(tested, tested.contains("test passed."));
		// The slice of MenuTester's output between its two markers must show both children added
		// under /test.
		String added = tested.substring(tested.indexOf("After add menu is:"), tested.indexOf("After child2 move is:"));
		assertTrue(added, added.contains("<path>/test/child1</path>") && added.contains("<path>/test/child2</path>"));
		String out = run(here, "", LOG4J, "test.ca.pelvirex.menu.MenuDumper");
		String menu = out.substring(out.indexOf("MenuDumper - Menu:"));
		assertEquals("[/, /Docs, /Docs/Guide, /Docs/Guide/Install, /About]", all("<path>([^<]*)</path>", menu).toString());
	}
}
