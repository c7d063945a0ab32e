/*
 * Serves file-backed content by turning a resource entry, a file or a directory into a stream, a
 * length, a modification time and a MIME type, which it passes to deliverStream. A directory
 * becomes a generated HTML page that lists its subfolders first and then its files, each group
 * sorted by name, with every name escaped before it goes into the markup. Plain files get their
 * type from their extension. The constructor makes sure the HTML base folder exists.
 */
package ca.pelvirex.web.path;

import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * For dealing with things that have their basis in files.
 */
public abstract class FileBasedPathHandler extends PathHandler
{
    private static final Logger log = Logger.getLogger(FileBasedPathHandler.class);
    public FileBasedPathHandler()
    {
        // mkdirs also creates any missing parent folders of the base folder.
        if(!ServletRunner.htmlBaseFile().exists())ServletRunner.htmlBaseFile().mkdirs();
    }

    protected void deliverResource(String requestPath, ResourceEntry resource)
            throws FileNotFoundException, IOException
    {
        // Only resources that aren't local are logged at info level; local ones are served without
        // a log line.
        if(!resource.isLocal()) log.info("Delivering request for: " + requestPath + " from resource: " + resource.getLocation());
        URL loc = resource.getLocation();
        long len = resource.length();
        long modified = resource.lastModified();
        // The length, time and type come from the resource entry, not from the opened stream.
        deliverStream(loc.openStream(), len, modified, resource.mimeType());

    }

    protected void deliverFile(File toDeliver) throws FileNotFoundException, IOException
    {
        log.debug("Delivering static file: " + toDeliver.getAbsolutePath());
        MimeType type;
        if(toDeliver.isDirectory())
        {
            type = MimeType.TEXT_HTML;
            String html = getDirectoryListing(toDeliver);
            // A generated listing has no real modification time, so 0 is passed, and its length is
            // the character count of the generated string.
            deliverStream(new StringBufferInputStream(html), html.length(), 0, type);
        }
        else
        {
            String upName = toDeliver.getName().toUpperCase();
            // Names ending in .htm or .html in any case, and names with no dot at all, are served
            // as HTML without asking MimeTypeManager; for example, README is HTML while logo.PNG
            // goes to the lookup.
            if(upName.endsWith(".HTM") || upName.endsWith(".HTML") || !upName.contains("."))type = MimeType.TEXT_HTML;
            else
            {
                try
                {
                    type = MimeTypeManager.getMimeTypeFor(toDeliver);
                }
                catch (CouldNotDivineMimeTypeException e)
                {
                    // An extension the manager can't map falls back to HTML rather than failing
                    // the request.
                    type = MimeType.TEXT_HTML;
                }
            }
            deliverStream(new BufferedInputStream(new FileInputStream(toDeliver)),
                    toDeliver.length(), toDeliver.lastModified(), type);
        }
    }

    private String getDirectoryListing(File toDeliver)
    {
        // String.compareTo on the bare names is case-sensitive, so Zeta sorts before alpha.
        Comparator<File> fileNameComparator =  new Comparator<File>()
        {
            public int compare(File o1, File o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        };
        Set<File> sortedDirs = new TreeSet<File>(fileNameComparator);
        Set<File> sortedFiles = new TreeSet<File>(fileNameComparator);
        for(File curr : toDeliver.listFiles())
        {
            if(curr.isDirectory())
            {
                sortedDirs.add(curr);
            }
            else
            {
                sortedFiles.add(curr);
            }
        }
        String html = "<html><body>";
        for(File curr : sortedDirs)
        {
            String name = escapeHtml(curr.getName());
            // Folder links end in a slash, so relative links on the next listing resolve inside
            // that folder.
            html += "<a href=\"" + name + "/\">" +
                    "<img border=\"0\" src=\"/images/icons/folder-closed.png\"/>" + name + "/</a><br/>";
        }
        for(File curr : sortedFiles)
        {
            String name = escapeHtml(curr.getName());
            html += "<a href=\"" + name + "\">" + name + "</a><br/>";
        }
        html += "</body></html>";
        return html;
    }

    /**
     * Escapes the five characters that carry meaning in HTML text and quoted attributes; for
     * example, a&b"c becomes a&amp;b&quot;c.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
