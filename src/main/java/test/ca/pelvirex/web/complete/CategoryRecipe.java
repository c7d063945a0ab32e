/*
 * Pairs a category name with the titles of its recipes, and finds that list by parsing the
 * category stream. getByCategory runs an ObjectProducer over category-recipe elements. Its
 * createObject converts an element only when the element's category text equals the argument
 * ignoring case, and sets the producer's finished flag when it does. The recipes of the object
 * that getLastProduced reports are returned, or null when it reports none.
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

class CategoryRecipe
{
    public String category;

    public List<String> recipes = new ArrayList<String>();

    protected CategoryRecipe() {}

    public CategoryRecipe(String cat)
    {
        category = cat;
    }

    public static List<String> getByCategory( final String cat ) throws IOException, SAXException, ParserConfigurationException
    {
        ObjectProducer<CategoryRecipe> prod = new ObjectProducer<CategoryRecipe>("category-recipe")
        {
            @Override
            protected CategoryRecipe createObject(Element constructed)
            {
                String title = (String) XML.getByPath(constructed, "category");
                // cat must not be null, since toUpperCase is called on it for each element.
                // Elements with no category text are skipped.
                if ( title != null && title.toUpperCase().equals(cat.toUpperCase()) )
                {
                    super.finished = true;
                    return (CategoryRecipe) new ClassTransformer(CategoryRecipe.class).from(constructed);
                }
                return null;
            }
        };
        prod.parse(RecipeServiceImpl.getCategoryStream());
        CategoryRecipe cr = prod.getLastProduced();
        if (cr != null) return cr.recipes;
        return null;
    }
}
