/*
 * Recipe record filled by the parser and turned into XML. Both list fields start empty so the
 * parser and the converter can add to them or loop over them without null checks.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.java.annotations.StringLength;

import java.util.ArrayList;
import java.util.List;

class Recipe
{
    public String title;

    public String by;

    @StringLength( 10 )
    public String servingSize;

    @StringLength( 10 )
    public String prepTime;

    public List<String> categories;

    public List<Ingredient> ingredients;

    public String instructions;

    protected Recipe() {
        this.categories = new ArrayList<String>();
        this.ingredients = new ArrayList<Ingredient>();
    }

    public Recipe(String title) {
        this();
        this.title = title;
    }

}
