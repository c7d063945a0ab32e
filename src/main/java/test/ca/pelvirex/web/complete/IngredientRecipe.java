/*
 * Pairs an ingredient name with the titles of recipes using it, and finds that list by parsing the
 * ingredient stream. getByIngredient runs an ObjectProducer over ingredient-recipe elements. Its
 * createObject converts an element only when the element's ingredient text equals the argument
 * ignoring case, and sets the producer's finished flag when it does. The recipes of the object
 * getLastProduced reports are returned, or null when none was produced.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.java.rest.XML;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.sax.ObjectProducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class IngredientRecipe
{
    public String ingredient;

    public List<String> recipes = new ArrayList<String>();

    protected IngredientRecipe() {}

    public IngredientRecipe(String name)
    {
        ingredient = name;
    }


    public static List<String> getByIngredient( final String ing ) throws IOException, SAXException, ParserConfigurationException
    {
        ObjectProducer<IngredientRecipe> prod = new ObjectProducer<IngredientRecipe>("ingredient-recipe")
        {
            @Override
            protected IngredientRecipe createObject(Element constructed)
            {
                String title = (String) XML.getByPath(constructed, "ingredient");
                // ing must not be null, since it is upper-cased for each element. Elements with no
                // ingredient text are skipped.
                if ( title != null && title.toUpperCase().equals(ing.toUpperCase()) )
                {
                    super.finished = true;
                    return (IngredientRecipe) new ClassTransformer(IngredientRecipe.class).from(constructed);
                }
                return null;
            }
        };
        prod.parse(RecipeServiceImpl.getIngredientStream());
        IngredientRecipe ir = prod.getLastProduced();
        if (ir != null) return ir.recipes;
        return null;
    }

}
