/*
 * Checks that RecipeConverter turns a MasterCook text export into three XML files (the recipes,
 * the recipes by category and the recipes by ingredient), run through Jobs.run on a temporary
 * folder. It then reads cook.xml back with an ObjectProducer and ClassTransformer. The test
 * expects the parse to stop at the second recipe and the fields to match the source text.
 */
package test.ca.pelvirex.web.complete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.Jobs;
import ca.pelvirex.java.rest.XML;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.sax.ObjectProducer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** RecipeConverter run on a MasterCook export; its recipes read back the way RecipeServiceImpl does. */
public class RecipeConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one MasterCook record: header, title, a categories line, the ingredient table, the
	 * directions and the dashed separator that ends a record.
	 */
	private static String recipe(String title, String cats, String ingredients) {
		return "* Exported from MasterCook *\n\n  " + title + "\n\nRecipe By     : Jo\nServing Size  : 4     Preparation Time :0:30\n"
				+ "Categories    : " + cats + "\n\n  Amount  Measure       Ingredient -- Preparation Method\n"
				+ "--------  ------------  --------------------------------\n" + ingredients + "\nMix.\n\n - - - - - -\n\n";
	}

	@Test
	public void everyRecipeWrittenAndFoundAgain() throws Exception {
		File txt = tmp.newFile("cook.txt");
		// The leading preamble sits before the first header and must not become a recipe.
		Files.write(txt.toPath(), ("preamble\n" + recipe("Tomato Soup", "Soups   Vegetarian", "   2      cups          tomatoes -- chopped\n")
				+ recipe("Pancakes", "Breakfast", "   1      cup           flour\n")
				+ recipe("Toast", "Breakfast", "   1      slice         bread\n")).getBytes("UTF-8"));
		Jobs.run(tmp.getRoot(), "", "test.ca.pelvirex.web.complete.RecipeConverter", txt.getPath());
		// each value on a line of its own, in the form the completers look for
		String[] marks = { ".xml", "\n  <title><![CDATA[Pancakes]]></title>\n", ".by-category.xml", "\n  <category><![CDATA[Soups]]></category>\n",
				".by-ingredient.xml", "\n  <ingredient><![CDATA[tomatoes]]></ingredient>\n" };
		// marks holds pairs of an output file suffix and a fragment that file must contain, so the
		// loop steps by 2.
		for (int m = 0; m < marks.length; m += 2) {
			String written = new String(Files.readAllBytes(new File(tmp.getRoot(), "cook" + marks[m]).toPath()), "UTF-8");
			// Every output must also hold the first and the last recipe, so none is dropped at
			// either end.
			assertTrue(written, written.contains(marks[m + 1]) && written.contains("Tomato Soup") && written.contains("Toast"));
		}

		final List<Recipe> seen = new ArrayList<Recipe>();
		ObjectProducer<Recipe> prod = new ObjectProducer<Recipe>("recipe") {
			@Override
			protected Recipe createObject(Element constructed) {
				Recipe r = (Recipe) new ClassTransformer(Recipe.class).from(constructed);
				seen.add(r);
				// Setting finished on Pancakes should end the parse there, so Toast, third in the
				// file, is never added and seen holds 2.
				finished = "Pancakes".equals(XML.getByPath(constructed, "title"));
				return r;
			}
		};
		prod.parse(new FileInputStream(new File(tmp.getRoot(), "cook.xml")));
		assertEquals(2, seen.size());
		assertEquals("Pancakes", prod.getLastProduced().title);
		Recipe soup = seen.get(0);
		assertEquals("Tomato Soup", soup.title);
		// "Soups   Vegetarian" on one line must split on the run of spaces into two categories.
		assertEquals(Arrays.asList("Soups", "Vegetarian"), soup.categories);
		Ingredient i = soup.ingredients.get(0);
		// The text after "--" ("chopped") is the preparation method and must not end up in the
		// name.
		assertEquals(Arrays.asList("2", "cups", "tomatoes"), Arrays.asList(i.quantity, i.units, i.name));
	}
}
