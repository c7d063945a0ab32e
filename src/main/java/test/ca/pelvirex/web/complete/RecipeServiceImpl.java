/*
 * Looks up recipes in the exported recipe XML. getRecipeByTitle feeds the recipes file through an
 * ObjectProducer that builds a Recipe only for the first title matching without regard to case.
 * The three stream helpers open the recipe file and the by-category and by-ingredient indexes as
 * classpath resources under "WEB-INF/", for the index classes to parse. All paths come from the
 * public static fields, so changing a field redirects later calls.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.rest.XML;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.sax.ObjectProducer;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

@Publish
public class RecipeServiceImpl implements RecipeService
{
    /**
     * getRecipeByTitle hands RECIPES to ResourceManager unchanged, while the stream helpers prefix
     * "WEB-INF/" before asking the class loader.
     */
    public static String RECIPES = "var/examples/recipes/b1q97-1.xml";
    public static String RECIPES_BY_CATEGORY =
            "var/examples/recipes/b1q97-1.by-category.xml";
    public static String RECIPES_BY_INGREDIENT =
            "var/examples/recipes/b1q97-1.by-ingredient.xml";

    /**
     * Returns the first recipe whose title equals the given one, ignoring case; parsing stops
     * there. Any failure is rethrown as an IOException.
     */
    @Override
    public Recipe getRecipeByTitle ( final String title ) throws IOException
    {
        try
        {
            ObjectProducer<Recipe> prod = new ObjectProducer<Recipe>("recipe")
            {
                @Override
                protected Recipe createObject(Element constructed)
                {
                    String currTitle = (String) XML.getByPath(constructed, "title");
                    // title must not be null: toUpperCase would throw a NullPointerException
                    // inside parsing, and the catch below would rethrow it as an IOException.
                    if (currTitle != null && currTitle.toUpperCase().equals(title.toUpperCase()))
                    {
                        // Setting finished ends parsing at this element, so getLastProduced yields
                        // this match; every other element returns null and produces nothing.
                        super.finished = true;
                        return (Recipe) new ClassTransformer(Recipe.class)
                                .from(constructed);
                    }
                    return null;
                }
            };
            prod.parse(ResourceManager.getResource(RECIPES).openStream());
            // Null when no recipe title matched.
            return prod.getLastProduced();
        }
        catch (Exception e)
        {
            throw new IOException("Error getting recipes", e);
        }
    }


    /**
     * Loads a classpath resource with a "WEB-INF/" prefix, for example
     * "WEB-INF/var/examples/recipes/b1q97-1.by-ingredient.xml". It never returns null: a missing
     * resource throws a RuntimeException. The caller owns the stream and must close it.
     */
    static InputStream getIngredientStream()
    {
        String resName = "WEB-INF/" + RECIPES_BY_INGREDIENT;
        InputStream str =
                RecipeServiceImpl.class.getClassLoader().getResourceAsStream(resName);
        if (str == null) throw new RuntimeException("Error loading resource: " +
                                                    resName);
        return str;
    }


    /**
     * Works like getIngredientStream, but for the RECIPES file.
     */
    static InputStream getRecipeStream()
    {
        String resName = "WEB-INF/" + RECIPES;
        InputStream str =
                RecipeServiceImpl.class.getClassLoader().getResourceAsStream(resName);
        if (str == null) throw new RuntimeException("Error loading resource: " +
                                                    resName);
        return str;
    }


    /**
     * Works like getIngredientStream, for the by-category index that CategoryRecipe.getByCategory
     * parses.
     */
    static InputStream getCategoryStream()
    {
        String resName = "WEB-INF/" + RECIPES_BY_CATEGORY;
        InputStream str =
                RecipeServiceImpl.class.getClassLoader().getResourceAsStream(resName);
        if (str == null) throw new RuntimeException("Error loading resource: " +
                                                    resName);
        return str;
    }
}
