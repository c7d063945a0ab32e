/*
 * Completes ingredient names with the same one-ahead scan the category completer uses, but over
 * the ingredient stream. A line qualifies when it holds the ingredient CDATA marker and its text
 * starts with the prefix, ignoring case. When the lists cr or ir are set, the text must also
 * appear in each of them.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.web.complete.CompleteResult;
import ca.pelvirex.web.complete.Completer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

@Completer.Completes (forClass = Recipe.class, forField = "ingredients")
public class IngredientCompleter extends Completer
{
    private final BufferedReader in = new BufferedReader( new InputStreamReader( RecipeServiceImpl.getIngredientStream() ) );
    private String nextTitle;
    @SuppressWarnings( { "UnusedDeclaration" } )
    private List<String> cr;
    @SuppressWarnings( { "UnusedDeclaration" } )
    private List<String> ir;


    protected IngredientCompleter ( String prefix, String parameters ) throws IOException
    {
        super(prefix, parameters);
        findNext();
    }

    @Override
    protected void doClose() throws Exception
    {
        in.close();
    }

    private void findNext() throws IOException
    {
        String line = in.readLine();
        // Cleared first so that the end of the stream leaves null, ending doHasNext.
        nextTitle = null;
        while (line != null)
        {
            // The leading space is part of the marker, so a tag with no space before it on its
            // line is not matched.
            String mark = " <ingredient><![CDATA[";
            if (line.contains(mark))
            {
                int startPos = line.indexOf(mark);
                int endPos = line.indexOf("]]></ingredient>");
                // A line <ingredient><![CDATA[Salt]]></ingredient> with its leading space yields
                // Salt; the closing marker must be on the same line.
                String tTitle = line.substring(startPos + mark.length(), endPos);
                // A null prefix accepts every entry.
                if (prefix == null || tTitle.toUpperCase().startsWith(prefix.toUpperCase()))
                {
                    // Once tTitle is nulled the entry is rejected, and the check against ir cannot
                    // bring it back.
                    if (cr != null && ! cr.contains(tTitle) ) tTitle = null;
                    if (ir != null && ! ir.contains(tTitle) ) tTitle = null;
                    if (tTitle != null)
                    {
                        nextTitle = tTitle;
                        break;
                    }
                }
            }
            line = in.readLine();
        }
    }

    @Override protected CompleteResult doNext()
    {
        CompleteResult res = new CompleteResult(this, nextTitle);
        try
        {
            findNext();
        }
        catch (IOException e)
        {
            // A read failure while looking ahead is printed, and the buffered result is still
            // returned.
            e.printStackTrace();
        }
        return res;
    }

    @Override
    protected boolean doHasNext()
    {
        return nextTitle != null;
    }
}
