/*
 * Checked exception for an item of a given type that comes from another project's file; the
 * message shows the URL's file part.
 */
package ca.pelvirex.web.dev;

import java.net.URL;

public class IsExternalFileException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final URL url;

    private final String type;

    private final String item;

    public IsExternalFileException(String type,
            String item,
            URL res)
    {
        // res must be non-null, since its getFile() is called while the message is built.
        super("The " + type + " " + item + " is a file included from another project: " + res.getFile());
        this.type = type;
        this.item  = item;
        this.url = res;
    }

}
