/*
 * Parses a MasterCook text export into Recipe objects and passes each one to a listener. The
 * constructor opens the file, rejects it with a ParseException when the export marker is missing,
 * and keeps the text before the first marker as the preamble. parse then goes from marker to
 * marker, reading each section by moving past its colon and taking text up to the next label. The
 * sections come in a fixed order: title, Recipe By, Serving Size, Preparation Time, Categories,
 * the ingredient table and the instructions. parse closes the stream when it finishes or fails.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.java.text.ParseContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;

public class RecipeParser
{
    private final File recipes;
    private final FileInputStream in;
    private final ParseContext ctx;

    final String preamble;

    /**
     * @param recipeFile recipe file in mastercook text format
     */
    public RecipeParser(File recipeFile) throws IOException, ParseException
    {
        recipes = recipeFile;
        in = new FileInputStream(recipeFile);
        ctx = new ParseContext(in);
        if (! ctx.contains("* Exported from MasterCook *")) throw new ParseException("Not in mastercook text format!", -1);
        // Text before the first marker; it is empty when the file starts with the marker.
        preamble = ctx.toParse.substring(0, ctx.toParse.indexOf("* Exported from MasterCook *"));
    }

    /**
     * Parse the entire thing
     *
     * @param listener notified whenever a recipe has been parsed
     */
    public void parse( RecipeParseListener listener ) throws IOException, ParseException
    {
        try
        {
            // Each pass consumes one recipe; the loop ends when no further marker follows the
            // current position.
            while (ctx.ifCanThenRepositionToAfter("* Exported from MasterCook *"))
            {
                String title = ctx.parseUntil("Recipe By").trim();
                Recipe recipe = new Recipe(title);

                ctx.repositionToAfter(":");
                String by = ctx.parseUntil("Serving Size").trim();
                // An empty author leaves by null instead of an empty string.
                if (by.length() > 0) recipe.by = by;

                ctx.repositionToAfter(":");
                recipe.servingSize = ctx.parseUntil("Preparation Time").trim();

                ctx.repositionToAfter(":");
                recipe.prepTime = ctx.parseUntil("Categories").trim();

                ctx.repositionToAfter(":");
                String catStr = ctx.parseUntil("Amount").trim();
                // Categories are split by line breaks or runs of two or more spaces. 'Soups
                // Main Dish\nVegetarian' becomes 'Soups  Main Dish  Vegetarian' and splits into
                // three, because single spaces stay inside a name. An empty section yields one
                // empty category.
                catStr = catStr.replace("\n", "  ");
                while (catStr.contains("   "))
                {
                    catStr = catStr.replace("   ", "  ");
                }
                for (String curr : catStr.split("  ")) recipe.categories.add(curr);

                // Moves past the rest of the header line and the line after it; ingredient rows
                // start after the second line break.
                ctx.repositionToAfter("Preparation Method");
                ctx.repositionToAfter("\n");
                ctx.repositionToAfter("\n");

                // The ingredient table ends at the first blank line.
                String ingStr = ctx.parseUntil("\n\n").trim();
                String[] ingLines = ingStr.split("\n");
                for (String line : ingLines)
                {
                    Ingredient ing = new Ingredient();
                    line = line.trim();

                    // Two spaces separate the quantity from the rest of the row. A row without
                    // them is joined to the previous ingredient's name, or dropped when there is
                    // none yet.
                    int pos = line.indexOf("  ");
                    if (pos == - 1)
                    {
                        // assume it's a wrapped line
                        if (! recipe.ingredients.isEmpty())
                        {
                            Ingredient ingredient = recipe.ingredients.get(recipe.ingredients.size() - 1);
                            ingredient.name = new StringBuilder().append(ingredient.name).append(" ").append(line).toString();
                        }
                    }
                    else
                    {
                        // '1 1/2  cups  flour -- sifted' gives quantity 1 1/2, units cups and name
                        // flour -- sifted, cut to flour below. A rest with no space becomes the
                        // name and leaves units null.
                        ing.quantity = line.substring(0, pos).trim();
                        line = line.substring(pos).trim();
                        pos = line.indexOf(" ");
                        if (pos != - 1)
                        {
                            ing.units = line.substring(0, pos);
                            ing.name = line.substring(pos).trim();
                        }
                        else
                        {
                            ing.name = line.trim();
                        }

                        // Rows whose name starts with -- are dropped; in other rows, -- and
                        // everything after it are cut off.
                        if (! ing.name.startsWith("--"))
                        {
                            if (ing.name.contains("--")) ing.name = ing.name.substring(0, ing.name.indexOf("--")).trim();
                            recipe.ingredients.add(ing);
                        }
                    }
                }

                // When '- - ' is present, the instructions stop at the next '- -'; otherwise they
                // take the rest of the input.
                if (ctx.contains("- - "))
                {
                    recipe.instructions = ctx.parseUntil("- -").trim();
                }
                else
                {
                    recipe.instructions = ctx.parseUntilEnd();
                }

                listener.onParse(recipe);
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Receives each recipe, in file order, from inside parse as soon as it is complete.
     */
    public static interface RecipeParseListener
    {
        public void onParse( Recipe recipe );
    }
}
