/*
 * Checked exception for an item of a given type that exists only as a bundled resource; the
 * message names the type, the item and the resource URL, which are also kept in final fields.
 */
package ca.pelvirex.web.dev;

import java.net.URL;

public class BundledInResourceException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final URL url;

    private final String type;

    private final String item;

    public BundledInResourceException(String type,
            String item,
            URL res)
    {
        super("The " + type + " " + item + " is available only as a resource: " + res);
        this.type = type;
        this.item  = item;
        this.url = res;
    }

}
