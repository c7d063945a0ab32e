/*
 * Completes recipe categories by scanning the category stream line by line for CDATA category
 * entries whose text starts with the prefix, ignoring case. It keeps one match buffered: the
 * constructor finds the first match, doNext returns the buffered match and then looks for the
 * following one, and doHasNext reports whether a match is waiting. doClose closes the reader.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.web.complete.CompleteResult;
import ca.pelvirex.web.complete.Completer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

@Completer.Completes (forClass = Recipe.class, forField = "categories")
public class CategoryCompleter extends Completer
{
    // Opened per instance and read forward only, so each completer walks the stream once.
    private final BufferedReader in = new BufferedReader( new InputStreamReader( RecipeServiceImpl.getCategoryStream() ) );
    private String nextTitle;
    @SuppressWarnings( { "UnusedDeclaration" } )
    private List<String> cr;
    @SuppressWarnings( { "UnusedDeclaration" } )
    private List<String> ir;


    protected CategoryCompleter ( String prefix, String parameters ) throws IOException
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
        // Cleared before scanning so that reaching the end of the stream leaves null, which
        // doHasNext treats as no more results.
        nextTitle = null;
        while (line != null)
        {
            String mark = "<category><![CDATA[";
            if (line.contains(mark))
            {
                int startPos = line.indexOf(mark);
                int endPos = line.indexOf("]]></category>");
                // A line <category><![CDATA[Soups]]></category> yields Soups; the closing marker
                // must be on the same line.
                String tTitle = line.substring(startPos + mark.length(), endPos);
                // A null prefix matches every entry.
                if (prefix == null || tTitle.toUpperCase().startsWith(prefix.toUpperCase()))
                {
                    nextTitle = tTitle;
                    break;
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
            // A read failure while looking ahead is printed, and the result already taken is still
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
