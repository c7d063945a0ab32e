/*
 * Converts a MasterCook text export into three XML files beside it: the recipes, an index by
 * category and an index by ingredient. main feeds each recipe from RecipeParser to a listener. The
 * listener writes the recipe at once and records its title in two maps keyed by upper-cased
 * category and ingredient name. After the recipe file is closed, each map is written in key order.
 * Every XML fragment goes through writeCDATA, and any failure prints its trace and exits with
 * status -1.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecipeConverter
{
    public static void main(String[] args)
    {
        // With no argument the program exits with status -1 before opening any file.
        if (args.length == 0)
        {
            System.out.println("Expected recipe file in mastercook text format");
            System.exit(-1);
        }
        try
        {
            File recipeFile = new File(args[0]);
            if (! recipeFile.exists()) throw new FileNotFoundException(recipeFile.getAbsolutePath());
            // Drops the last extension: recipes.txt gives base recipes, then recipes.xml,
            // recipes.by-category.xml and recipes.by-ingredient.xml. A name with no dot makes
            // lastIndexOf return -1, so substring throws and the catch below reports it.
            String base = args[0].substring(0, args[0].lastIndexOf("."));
            final File outFile = new File(base + ".xml");
            // Created before parsing, so an input the parser rejects still leaves an empty .xml
            // file, closed by the finally below.
            final PrintWriter out = new PrintWriter(new FileWriter(outFile));
            // Keys are upper-cased so names that differ only in case share one entry, which keeps
            // the spelling seen first.
            final Map<String, CategoryRecipe> byCategory = new HashMap<String, CategoryRecipe>();
            final Map<String, IngredientRecipe> byIngredient = new HashMap<String, IngredientRecipe>();
            try
            {
                RecipeParser parser = new RecipeParser(recipeFile);
                out.println("<!-- ");
                out.println("  recipes parsed from " + outFile.getAbsolutePath());
                // The preamble is copied line by line, indented, inside the XML comment.
                if (parser.preamble != null) for (String line : parser.preamble.split("\n"))
                    out.println("  " + line);
                out.println("-->");
                out.println();
                out.println("<recipes>");
                out.println();
                parser.parse(new RecipeParser.RecipeParseListener()
                {
                    @Override
                    public void onParse(Recipe recipe)
                    {
                        ClassTransformer xform = new ClassTransformer(recipe);
                        xform.suppressXMLDeclaration();
                        writeCDATA(xform, out);
                        out.println();
                        // A recipe that lists a category twice has its title added to that
                        // category twice.
                        for (String cat : recipe.categories)
                        {
                            CategoryRecipe cr = byCategory.get(cat.toUpperCase());
                            if (cr == null)
                            {
                                cr = new CategoryRecipe(cat);
                                byCategory.put(cat.toUpperCase(), cr);
                            }
                            cr.recipes.add(recipe.title);
                        }
                        for (Ingredient ing : recipe.ingredients)
                        {
                            // ing.name is non-null here, since the parser sets a name on every
                            // ingredient before adding it.
                            IngredientRecipe ir = byIngredient.get(ing.name.toUpperCase());
                            if (ir == null)
                            {
                                ir = new IngredientRecipe(ing.name);
                                byIngredient.put(ing.name.toUpperCase(), ir);
                            }
                            ir.recipes.add(recipe.title);
                        }
                        System.out.println("Wrote: " + recipe.title);
                    }
                });
                out.println();
                out.println("</recipes>");
            }
            finally
            {
                // Closed even when parsing fails; the exception then skips both index files.
                out.close();
            }

            File indexFile = new File(base + ".by-category.xml");
            PrintWriter catOut = new PrintWriter(new FileWriter(indexFile));
            try
            {
                catOut.println("<by-category>\n");
                // Iterating a TreeSet copy of the keys writes entries sorted by upper-cased name.
                for (String key : new TreeSet<String>(byCategory.keySet()))
                {
                    CategoryRecipe curr = byCategory.get(key);
                    ClassTransformer xform = new ClassTransformer(curr);
                    xform.suppressXMLDeclaration();
                    writeCDATA(xform, catOut);
                    catOut.println();
                }
                catOut.println("\n</by-category>");
                System.out.println("Wrote: " + indexFile.getName());
            }
            finally
            {
                catOut.close();
            }

            indexFile = new File(base + ".by-ingredient.xml");
            PrintWriter ingOut = new PrintWriter(new FileWriter(indexFile));
            try
            {
                ingOut.println("<by-ingredient>\n");
                for (String key : new TreeSet<String>(byIngredient.keySet()))
                {
                    IngredientRecipe curr = byIngredient.get(key);
                    ClassTransformer xform = new ClassTransformer(curr);
                    xform.suppressXMLDeclaration();
                    writeCDATA(xform, ingOut);
                    ingOut.println();
                }
                ingOut.println("\n</by-ingredient>");
                System.out.println("Wrote: " + indexFile.getName());
            }
            finally
            {
                ingOut.close();
            }

            // Status 0 is reached only after all three files are written.
            System.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Writes the object with the text of its elements in CDATA sections, one value a line, as
     * the completers find it: &lt;title&gt;&lt;![CDATA[Barley Soup]]&gt;&lt;/title&gt;.
     */
    private static void writeCDATA(ClassTransformer xform, PrintWriter out)
    {
        // Builds the DOM first so text nodes can be swapped before writing.
        Document doc = xform.toDocument();
        // The wildcard returns every element in document order, the root included.
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
        {
            for (Node n = all.item(i).getFirstChild(); n != null; n = n.getNextSibling())
            {
                // Only text children are converted; other child nodes are left as they are.
                if (n.getNodeType() != Node.TEXT_NODE) continue;
                Node cdata = doc.createCDATASection(n.getNodeValue());
                all.item(i).replaceChild(cdata, n);
                // After replaceChild the old text node is detached and has no sibling, so the loop
                // continues from the new CDATA node instead.
                n = cdata;
            }
        }
        try
        {
            XMLUtil.write(doc, out, true);
        }
        catch (IOException e)
        {
            // Rethrown unchecked because onParse declares no checked exceptions; the exception
            // then reaches main's catch.
            throw new IllegalStateException(e);
        }
    }
}
