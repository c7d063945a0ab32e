/*
 * Serves .css requests as static content. When a sibling resource exists whose name has
 * ".custom.css" in place of ".css", both files are delivered as one response. Without that
 * sibling, the superclass delivery runs unchanged. With it, the two files are read line by line
 * into one string, separated by a marker comment. The result is sent with the later of the two
 * modification times and the original sheet's MIME type.
 */
package ca.pelvirex.web.css;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.web.path.file.StaticContentPathHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

@Position(60)
public class CSSPathHandler extends StaticContentPathHandler {

    private static final Logger log =
        Logger.getLogger(CSSPathHandler.class);

    /**
     * Accepts only paths ending in .css in any letter case, and then only if the static-content
     * handler would also take them.
     */
    @Override
    public boolean canHandle(String path)
    {
        return (path.toUpperCase().endsWith(".CSS")
                &&
                super.canHandle(path));
    }

    /**
     * Delivers the stylesheet, appending a matching ".custom.css" resource
     * when one exists.
     */
    @Override
    protected void deliverResource(String requestPath, ResourceEntry resource)
    throws FileNotFoundException, IOException
    {
        if (!resource.isLocal())
        {
            log.info("Delivering request for: " + requestPath + " from resource: " + resource.getLocation());
        }
        String p = resource.getPath();
        // Drops the last four characters, assuming a ".css" ending: "/styles/site.css" gives
        // "/styles/site.custom.css". A request for site.custom.css itself looks for
        // site.custom.custom.css.
        String customPath = p.substring(0, p.length()-4) + ".custom.css";
        ResourceEntry customEntry =
            ResourceManager.getResourceEntry(customPath);
        if (customEntry==null)
        {
            super.deliverResource(requestPath, resource);
            return;
        }

        String buff = "";
        BufferedReader in = new BufferedReader(new InputStreamReader(resource.getLocation().openStream()));
        String read = in.readLine();
        // readLine strips line terminators, so each line is rejoined with "\n". CRLF files come
        // out with LF, and every line, including the last, ends in a newline.
        while (read!=null)
        {
            buff+= read + "\n";
            read = in.readLine();
        }
        in.close();
        buff+= "\n\n/* custom css inserted from: " + customPath + " */\n\n";
        BufferedReader cin = new BufferedReader(new InputStreamReader(customEntry.getLocation().openStream()));
        read = cin.readLine();
        while (read!=null)
        {
            buff+= read + "\n";
            read = cin.readLine();
        }
        cin.close();

        // The newer timestamp of the two files is used, so an edit to either one changes the
        // reported modification time.
        long modified = resource.lastModified();
        if (customEntry.lastModified()>modified)
        {
            modified = customEntry.lastModified();
        }

        MimeType mime = resource.mimeType();
        // Encoded back as it was read, so characters beyond ASCII arrive whole.
        byte[] bytes = buff.getBytes();
        // The byte count, not the string length, is passed as the content length.
        deliverStream(new ByteArrayInputStream(bytes), bytes.length, modified, mime);
    }


}
