/*
 * Starts one WebService process for the whole class, after setting an administrator password
 * through its --admin-pass option. The tests drive CompletionService and RecipeService over HTTP
 * from logged-in Browser sessions. Results are read by pulling the display attributes out of the
 * returned XML. Other tests call Completer in this JVM, using the Words, Keyed, Unkeyed and Slow
 * completers marked here with Completes. These cover lookup by class and field, merging, closing
 * at a limit, and cancelling a running lookup in the same session.
 */
package test.ca.pelvirex.web.complete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.Jobs;
import ca.pelvirex.Jobs.Browser;
import ca.pelvirex.web.WebService;
import ca.pelvirex.web.complete.CompleteResult;
import ca.pelvirex.web.complete.CompleteResults;
import ca.pelvirex.web.complete.Completer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Auto-complete: CompletionService and RecipeService over HTTP on WebService, on the shipped recipe
 * data; the completer registry and the merge of results in this JVM.
 */
public class CompletionJobTest {
	/**
	 * One folder for the whole class: it is the server's working directory, and slowLookupWhile
	 * watches it for slow.started.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Process server;
	private static String base;
	private static final String COMPLETE = "/svc/ca.pelvirex.web.complete.CompletionService?exec=";

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = tmp.getRoot();
		// The password is fed twice through the program's input.
		Jobs.run(dir, "secret1\nsecret1\n", WebService.class.getName(), "--admin-pass");
		Jobs.write(dir, "is.initialized", "");
		int port = Jobs.freePort();
		server = Jobs.serve(dir, "", WebService.class.getName(), "-b", "127.0.0.1", "-p", "" + port);
		base = "http://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** A browser in a session of its own, logged in as the administrator. */
	private static Browser admin() throws IOException {
		Browser b = new Browser(base);
		assertEquals(200, b.get("/svc/ca.pelvirex.security.service.SecurityService?exec=login(String,String)&username=admin&password=secret1", "curl")
				.getResponseCode());
		return b;
	}

	private static String body(Browser b, String path) throws IOException {
		return new String(b.get(path, "curl").getInputStream().readAllBytes(), "UTF-8");
	}

	/** The terms completed for class.field with the prefix and parameters. */
	private static List<String> complete(Browser b, Class<?> c, String field, String prefix, String params) throws IOException {
		// The | between the two parameter parts and any spaces are percent-encoded by hand; the
		// prefix and other values are sent as they are.
		return displays(body(b, COMPLETE + "getCompletionsFor(Class,String,String,String)&aClass=" + c.getName() + "&aField=" + field
				+ "&prefix=" + prefix + "&parameters=" + params.replace("|", "%7C").replace(" ", "%20")));
	}

	private static List<String> displays(String xml) {
		List<String> found = new ArrayList<String>();
		// Collects each display attribute value in document order, so the lists compared follow
		// the server's ordering.
		for (Matcher m = Pattern.compile(" display=\"([^\"]*)\"").matcher(xml); m.find();)
			found.add(m.group(1));
		return found;
	}

	@Test
	public void theDemoCompleterAnswersAndIsPaged() throws Exception {
		Browser b = admin();
		assertEquals(Arrays.asList("ab0", "ab1", "ab2", "ab3", "ab4", "ab5", "ab6", "ab7", "ab8", "ab9"),
				complete(b, test.ca.pelvirex.web.ACDemoObject.class, "name", "ab", ""));
		// starting=3 and spanning=4 ask for four terms from position 3, ab3 through ab6, and the
		// page reports startPos 3.
		String page = body(b, COMPLETE + "getCompletionsForSpanning(Class,String,String,String,int,int)&aClass=test.ca.pelvirex.web.ACDemoObject"
				+ "&aField=name&prefix=ab&parameters=&starting=3&spanning=4");
		assertEquals(Arrays.asList("ab3", "ab4", "ab5", "ab6"), displays(page));
		assertTrue(page, page.contains("<startPos>3</startPos>"));
	}

	@Test
	public void recipeTitlesByPrefixCategoryAndIngredientAndCategoriesAndIngredients() throws Exception {
		Browser b = admin();
		assertEquals(Arrays.asList("Barley Mushroom Soup", "Buttermilk Pancakes"), complete(b, Recipe.class, "title", "b", ""));
		// Text before | filters by category and text after it by ingredient; vegetarian and
		// Vegetarian both match.
		assertEquals(Arrays.asList("Barley Mushroom Soup", "Lemon Barley Salad"), complete(b, Recipe.class, "title", "", "vegetarian|"));
		assertEquals(Arrays.asList("Lemon Barley Salad"), complete(b, Recipe.class, "title", "l", "Vegetarian|"));
		assertEquals(Arrays.asList("Buttermilk Pancakes", "Garlic Roast Chicken", "Oatmeal Raisin Cookies"),
				complete(b, Recipe.class, "title", "", "|butter"));
		assertEquals(Arrays.asList("Barley Mushroom Soup"), complete(b, Recipe.class, "title", "", "Soups|pearl barley"));
		assertEquals(Arrays.asList("Salads", "Soups"), complete(b, Recipe.class, "categories", "S", ""));
		assertEquals(Arrays.asList("butter", "buttermilk"), complete(b, Recipe.class, "ingredients", "bu", ""));
	}

	@Test
	public void aRecipeByItsTitle() throws Exception {
		Browser b = admin();
		String svc = "/svc/test.ca.pelvirex.web.complete.RecipeService?exec=getRecipeByTitle(String)&title=";
		String salad = body(b, svc + "lemon%20barley%20salad");
		assertTrue(salad, salad.contains("<title>Lemon Barley Salad</title>") && salad.contains("units=\"tablespoons\">olive oil</item>"));
		// An unknown title gives an empty result element rather than an error.
		assertEquals("<result/>", body(b, svc + "Apple%20Pie").trim());
	}

	/** A second lookup of the same field cancels the first one running in the same session, not in another. */
	@Test
	public void aNewLookupCancelsTheRunningOneOfItsSession() throws Exception {
		Browser first = admin(), other = admin();
		// A lookup from another session leaves the slow one to finish all 30 terms. A lookup from
		// the same session cancels it, so fewer come back.
		assertEquals(Slow.COUNT, slowLookupWhile(first, other).size());
		List<String> cancelled = slowLookupWhile(first, first);
		assertTrue(cancelled.toString(), cancelled.size() < Slow.COUNT);
	}

	/** The slow lookup's terms, made by slow while another lookup is made by fast. */
	private static List<String> slowLookupWhile(Browser slow, Browser fast) throws Exception {
		File started = new File(tmp.getRoot(), "slow.started");
		// Removes the marker a previous call left, so the wait below sees only this call's slow
		// lookup start.
		started.delete();
		// The slow lookup runs on another thread, because complete blocks until the server
		// answers.
		CompletableFuture<List<String>> running = CompletableFuture.supplyAsync(() -> {
			try {
				return complete(slow, CompletionJobTest.class, "slow", "s", "wait");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// Waits up to 300 times 100 ms, thirty seconds, for the slow completer to reach its first
		// term on the server, so the fast lookup starts while the slow one runs.
		for (int i = 0; i < 300 && !started.exists(); i++)
			Thread.sleep(100);
		// The fast lookup, without wait, must itself return all COUNT terms.
		assertEquals(Slow.COUNT, complete(fast, CompletionJobTest.class, "slow", "f", "").size());
		// Blocks until the slow lookup's response arrives, whether complete or cut short.
		return running.get();
	}

	@Test
	public void completersAreFoundByClassAndField() throws Exception {
		// Prefix s gives two results, the first taken from CategoryCompleter.
		List<CompleteResults> cats = Completer.getCompletionsFor(Recipe.class, "categories", "s", null);
		assertEquals(CategoryCompleter.class, cats.get(0).getPrimaryKey().getSourceClass());
		assertEquals(2, cats.size());
		// A class or field with no registered completer gives an empty list, but a null field
		// raises IOException.
		assertEquals(0, Completer.getCompletionsFor(Recipe.class, "by", "s", null).size());
		assertEquals(0, Completer.getCompletionsFor(Ingredient.class, "categories", "s", null).size());
		try {
			Completer.getCompletionsFor(Recipe.class, null, "s", null);
			fail();
		} catch (IOException expected) {
		}
	}

	/** Two completers of one field: one sorted list, a term in any case once, a keyed result first. */
	@Test
	public void resultsOfSeveralCompletersAreMerged() throws Exception {
		List<CompleteResults> merged = Completer.getCompletionsFor(CompletionJobTest.class, "fruit", null, null);
		List<String> terms = new ArrayList<String>();
		for (CompleteResults r : merged)
			terms.add(r.getDisplay());
		// Apple from Unkeyed and apple from Keyed merge into one term shown as Apple, and the two
		// cherries merge likewise. banana, found only in Unkeyed, sits between them.
		assertEquals(Arrays.asList("Apple", "banana", "cherry"), terms);
		// A merged entry holds each source result, keyed first. Apple has key 0 then Unkeyed's
		// null, banana has only null, and cherry has Keyed's position 1 then null.
		assertEquals(Arrays.asList(0, null), keys(merged.get(0)));
		assertEquals(Arrays.asList((Object) null), keys(merged.get(1)));
		assertEquals(Arrays.asList(1, null), keys(merged.get(2)));
	}

	/** A lookup that stops at its limit closes the completers it did not run out. */
	@Test
	public void aLookupStoppedAtItsLimitClosesItsCompleters() throws Exception {
		// closed is static and shared by every Words, so it is emptied before this check.
		Words.closed.clear();
		// One result from position 0 leaves both Keyed and Unkeyed holding words, so both must
		// appear in closed.
		assertEquals(1, Completer.getCompletionsFor(CompletionJobTest.class, "fruit", null, null, 0, 1).size());
		assertEquals(new HashSet<Class<?>>(Arrays.asList(Keyed.class, Unkeyed.class)), new HashSet<Class<?>>(Words.closed));
	}

	private static List<Object> keys(CompleteResults r) {
		List<Object> keys = new ArrayList<Object>();
		for (CompleteResult c : r.getResults())
			keys.add(c.key);
		return keys;
	}

	/** Yields its words in order, each keyed by its position or not keyed; notes its class when closed. */
	abstract static class Words extends Completer {
		static final List<Class<?>> closed = new ArrayList<Class<?>>();
		private final boolean keyed;
		private final String[] words;
		/**
		 * Index of the next word. doNext reads it and then advances it, so a keyed word's key is
		 * its position, 0 for the first.
		 */
		private int pos = 0;

		Words(boolean keyed, String... words) {
			// Words ignores the prefix and parameters its subclasses receive and passes null to
			// Completer.
			super(null, null);
			this.keyed = keyed;
			this.words = words;
		}

		@Override
		protected boolean doHasNext() {
			return pos < words.length;
		}

		@Override
		protected CompleteResult doNext() {
			// The key is the position before the increment when keyed, otherwise null.
			return new CompleteResult(this, keyed ? (Object) pos : null, words[pos++]);
		}

		@Override
		protected void doClose() {
			closed.add(getClass());
		}
	}

	@Completer.Completes(forClass = CompletionJobTest.class, forField = "fruit")
	public static class Keyed extends Words {
		public Keyed(String prefix, String params) {
			super(true, "apple", "cherry");
		}
	}

	@Completer.Completes(forClass = CompletionJobTest.class, forField = "fruit")
	public static class Unkeyed extends Words {
		public Unkeyed(String prefix, String params) {
			super(false, "Apple", "banana", "cherry");
		}
	}

	/** Yields prefix0 … prefix29; with the parameters "wait", a tenth of a second apart, having made the file slow.started. */
	@Completer.Completes(forClass = CompletionJobTest.class, forField = "slow")
	public static class Slow extends Completer {
		/**
		 * Thirty terms; with wait they take about three seconds, long enough for a second lookup
		 * to overlap.
		 */
		static final int COUNT = 30;
		private int pos = 0;

		public Slow(String prefix, String params) {
			super(prefix, params);
		}

		@Override
		protected boolean doHasNext() {
			return pos < COUNT;
		}

		@Override
		protected CompleteResult doNext() {
			try {
				// parameters and prefix are Completer fields, filled from the values given to the
				// super constructor.
				if ("wait".equals(parameters)) {
					// The marker lands in the server's working directory, the class's temporary
					// folder, which slowLookupWhile polls. createNewFile leaves an existing file
					// alone on later terms.
					new File("slow.started").createNewFile();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The key is the position and the display is prefix plus position: s0 through s29 for
			// prefix s.
			return new CompleteResult(this, pos, prefix + pos++);
		}
	}
}
