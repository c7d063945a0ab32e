/*
 * Suggests recipe titles by reading the recipe stream line by line and picking out CDATA-wrapped
 * title elements. A title is kept when its text starts with the prefix, ignoring case, and, if a
 * category or ingredient was given, appears in that title list. The constructor loads the lists,
 * opens the stream and finds the first match. doHasNext reports whether a match is waiting, and
 * doNext hands it out and finds the next one, so the stream is read lazily until doClose releases
 * it.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.web.complete.CompleteResult;
import ca.pelvirex.web.complete.Completer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Completes recipe titles, optionally restricted by category and ingredient.
 */
@Completer.Completes(forClass=Recipe.class,forField="title")
public class RecipeTitleCompleter extends Completer {
  
  private final BufferedReader in;
  private String nextTitle;
  private List<String> cr;
  private List<String> ir;
  
  /**
   * Parameters are split on a literal pipe, empty parts kept: "cat|" filters by category only and
   * "|ing" by ingredient only.
   */
  protected RecipeTitleCompleter(String prefix, String parameters) throws IOException, SAXException, ParserConfigurationException {
    super(prefix, parameters);
    
    // parameters are "category|ingredient"
    if (parameters != null) {
      // Limit -1 keeps a trailing empty part, so "dessert|" splits into two parts. Any other
      // count, as with "a|b|c" or no pipe at all, leaves both filters off.
      String[] split = parameters.split("\\|", -1);
      if (split.length == 2) {
        String cat = split[0];
        String ing = split[1];
        if (cat.length() > 0) {
          cr = CategoryRecipe.getByCategory(cat);
        }
        
        if (ing.length() > 0) {
          ir = IngredientRecipe.getByIngredient(ing);
        }
      }
    }
    
    in = new BufferedReader(new InputStreamReader(RecipeServiceImpl.getRecipeStream()));
    // Finding the first match here lets doHasNext answer before the first doNext.
    findNext();
  }
  
  @Override
  protected void doClose() throws Exception {
    in.close();
  }

  private void findNext() throws IOException {
    String line = in.readLine();
    nextTitle = null;
    while (line != null) {
      String mark = "<title><![CDATA[";
      if (line.contains(mark)) {
        int startPos = line.indexOf(mark);
        int endPos = line.indexOf("]]></title>");
        // Both markers must sit on the same line, and the title is the text between them.
        String tTitle = line.substring(startPos + mark.length(), endPos);
        
        // ignore titles not matching the prefix
        if (prefix != null && !tTitle.toUpperCase().startsWith(prefix.toUpperCase())) {
          // skip
        } else {
          
          if (cr != null && !cr.contains(tTitle)) {
            tTitle = null;
          }
          
          // A title the category filter rejected is already null here and stays rejected.
          if (ir != null && !ir.contains(tTitle)) {
            tTitle = null;
          }
          
          if (tTitle != null) {
            nextTitle = tTitle;
            break;
          }
        }
      }
      line = in.readLine();
    }
  }

  @Override
  protected CompleteResult doNext() {
    // Returns the title found earlier, then looks ahead so doHasNext reflects the one after it.
    CompleteResult res = new CompleteResult(this, nextTitle);
    
    try {
      findNext();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return res;
  }

  @Override
  protected boolean doHasNext() {
    return nextTitle != null;
  }
}
