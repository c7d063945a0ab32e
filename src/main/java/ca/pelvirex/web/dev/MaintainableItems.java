/*
 * Keeps a fixed registry of ItemManager instances keyed by item type ("html", "page", "css",
 * "wiki", "xsl" and "action"). The static list, read, update and create calls are routed to the
 * manager for the given type, and any other key fails with NoSuchObjectException. Each manager
 * lists its items through discoverFiles, which walks a directory tree and can add names from
 * resource index files on the class path. Managers map item names to file paths through
 * getItemPath. Reads and updates locate the file through ResourceManager and require it to exist
 * on disk, while creation writes a new file from a template or a blank line.
 */
package ca.pelvirex.web.dev;

import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.xsl.XSL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

@MapTo.XMLMapTo("bundle")
public class MaintainableItems
{
    /**
     * Filled once in the static initializer below and afterwards only read through getManager.
     */
    private static final Map<String,ItemManager> finderByType =
        new HashMap<String,ItemManager>();

    /**
     * Base for one item type: a subclass supplies find and getItemPath. The inherited methods
     * refuse names starting with "/" or containing "..", and getItem and createItem also refuse
     * null, before resolving names through getItemPath.
     */
    public static abstract class ItemManager
    {
        public abstract List<String> find(boolean includeResources);

        protected ItemManager()
        {
        }

        public String getItem(String name) throws IOException
        {
            if ((name==null) || name.startsWith("/") || name.contains(".."))
            {
                throw new IOException("Invalid file name: " + name);
            }
            // Reads the whole file into a string; the "page" manager overrides this to escape the
            // content.
            return IOUtil.readFromFile(getItemFile(name));
        }

        /**
         * The path from getItemPath is looked up as a resource, and its URL's file part is turned
         * back into a file path, with URI decoding "%20" into a space. A resource that cannot be
         * found, or whose file does not exist on disk, gives FileNotFoundException. For a jar URL
         * the file part has the form "file:/x.jar!/entry", whose path names no real file, so such
         * an item also counts as missing.
         */
        protected final File getItemFile(String name)
        throws FileNotFoundException
        {
            String path = getItemPath(name);
            URL res = ResourceManager.getResource(path);
            if (res==null)
                {
                throw new FileNotFoundException(path);
                }
            File found = new File(URI.create(res.getFile()).getPath());
            if (!found.exists())
            {
                throw new FileNotFoundException(getItemPath(name));
            }
            return found;
        }

        /**
         * Maps an item name to the path used both for the resource lookup and for creating a new
         * file.
         */
        protected abstract String getItemPath(String name);

        /**
         * Maps a requested name to the stored name; the default keeps it unchanged, and the "page"
         * manager overrides it.
         */
        public String getItemName(String inputName)
        {
            return inputName;
        }

        /**
         * Overwrites an existing item only: a missing file makes getItemFile throw
         * FileNotFoundException, so new items have to go through createItem first.
         */
        public void updateItem(String name,
                String body)
        throws FileNotFoundException, IOException, RedirectException, TransformerException
        {
            if (name.startsWith("/") || name.contains(".."))
            {
                throw new IOException("Invalid file name: " + name);
            }
            File outFile = getItemFile(name);
            IOUtil.write(body, outFile);
            return;
        }

        /**
         * Does nothing when the item already resolves to a file. Otherwise the file is created at
         * getItemPath, with parent directories made first; a relative path lands under the working
         * directory. It is filled from the template for type or, when there is no template, with a
         * single line separator.
         */
        public void createItem(String type, String item)
        throws FileNotFoundException, IOException
        {
            if ((item==null) || item.startsWith("/") || item.contains(".."))
            {
                throw new IOException("Invalid file name: " + item);
            }
            File outFile;
            try
            {
                outFile = getItemFile(item);
                // already exists -- do nothing
                return;
            }
            catch (FileNotFoundException e)
            {
                // The resource lookup cannot find a file that does not exist yet, so the path from
                // getItemPath is used directly.
                outFile = new File(getItemPath(item));
                outFile.getParentFile().mkdirs();
                InputStream in = getTemplate(type);
                if (in != null)
                {
                    IOUtil.copy(in, new FileOutputStream(outFile));
                }
                else
                {
                    PrintStream out =
                        new PrintStream(new FileOutputStream(outFile));
                    out.println();
                    out.flush();
                    out.close();
                }
                return;
            }
        }

        /**
         * Looks in the working directory first, then on the class path: type "css" tries
         * "var/templates/css.template" and then "WEB-INF/var/templates/css.template". Returns null
         * when neither exists, and the caller owns any stream returned.
         */
        private InputStream getTemplate(String type)
        throws IOException
        {
            InputStream templateIn = null;
            File template = new File("var/templates/" + type + ".template");
            if (template.exists())
                templateIn = new FileInputStream(template);
            else
            {
                URL url = getClass().getClassLoader().getResource("WEB-INF/var/templates/"
                        + type + ".template");
                if (url != null)
                {
                    templateIn = url.openStream();
                }
            }
            return templateIn;

        }

    }

    /**
     * Registers the six managers. The html, page and css managers use the HTML base; wiki uses
     * "var/wiki", action uses "var/site/action", and xsl uses item names as given.
     */
    static
    {
        finderByType.put("html",
                new ItemManager() {
                    @Override
                    public List<String> find(boolean includeResources)
                    {
                        // Both extensions are collected into one sorted set, so .html and .htm
                        // files come back merged and ordered by name.
                        Set<String> found = new TreeSet<String>();
                        discoverFiles(ServletRunner.htmlBase(), found, "",
                                ".html", includeResources);
                        discoverFiles(ServletRunner.htmlBase(), found, "",
                                ".htm", includeResources);
                        return new ArrayList<String>(found);
                    }

                    @Override
                    protected String getItemPath(String name)
                    {
                        return ServletRunner.htmlBase() + "/" + name;
                    }
                });
        finderByType.put("page",
                new ItemManager()
                {
                    @Override
                    public List<String> find(boolean includeResources)
                    {
                        return discoverFiles
                            (ServletRunner.htmlBase(), 
                             "", ".page",
                             includeResources);
                    }

                    // Escapes the page source for display. "<textarea" and "textarea>" become
                    // their "txtarea" forms first. Then "&", ">" and "<" are replaced in that
                    // order, so the "&" inside each new "&gt;" and "&lt;" is not escaped again:
                    // "<b>&" becomes "&lt;b&gt;&amp;". Leading slashes are stripped only after the
                    // ".." check.
                    @Override
                    public String getItem(String name) throws IOException
                    {
                        if (name.contains(".."))
                        {
                            throw new IOException("Invalid file name: " + name);
                        }
                        while (name.startsWith("/"))
                        {
                            name = name.substring(1);
                        }
                        String str =
                            IOUtil.readFromFile(getItemFile(name));
                        str =
                            str.replace("<textarea", "<txtarea");
                        str =
                            str.replace("textarea>", "txtarea>");
                        str =
                            str.replace("&", "&amp;");
                        str =
                            str.replace(">", "&gt;");
                        str =
                            str.replace("<", "&lt;");
                        return str;
                    }

                    // Leading slashes are dropped before the checks, so "/about.page" is accepted
                    // here though the base updateItem would refuse it. Only the txtarea renaming
                    // from getItem is reversed, so any literal "txtarea" in the body becomes
                    // "textarea" too.
                    @Override
                    public void updateItem(String pageName, String body)
                    throws FileNotFoundException, IOException,
                    RedirectException, TransformerException
                    {
                        while (pageName.startsWith("/"))
                        {
                            pageName = pageName.substring(1);
                        }
                        if (pageName.startsWith("/") || pageName.contains(".."))
                        {
                            throw new IOException("Invalid file name: "
                                    + pageName);
                        }

                        // undo the txtarea substitution made by getItem
                        body = body.replace("<txtarea", "<textarea");
                        body = body.replace("txtarea>", "textarea>");

                        body = body.trim();

                        // check that the page parses before overwriting it
                        File tempFile = File.createTempFile("test", ".page");
                        // Any exception from writing or loading the temporary copy propagates
                        // before the real file is touched. The finally block removes the temporary
                        // file in every case.
                        try
                        {
                            IOUtil.write(body, tempFile);
                            XSL.getXSL(tempFile);
                        }
                        finally
                        {
                            tempFile.delete();
                        }

                        // As in the base version, only an existing page can be overwritten here.
                        File outfile = getItemFile(pageName);
                        IOUtil.write(body, outfile);
                        return;

                    }

                    @Override
                    protected String getItemPath(String name)
                    {
                        // "/" maps to "index.page" through getItemName; then leading slashes are
                        // stripped, so "/docs/a.page" gives the HTML base plus "/docs/a.page".
                        name = getItemName(name);
                        while (name.startsWith("/"))
                        {
                            name = name.substring(1);
                        }
                        return ServletRunner.htmlBase()
                            + "/"
                            + name;
                    }

                    @Override
                    public String getItemName(String name)
                    {
                        if ("/".equals(name))
                        {
                            name = "index.page";
                        }
                        return name;
                    }
                });
        finderByType.put("css",
                new ItemManager()
                {
                    @Override
                    public List<String> find(boolean includeResources)
                    {
                        return discoverFiles(
                                ServletRunner.htmlBase(), 
                                "", ".css",
                                includeResources);
                    }

                    @Override
                    protected String getItemPath(String name)
                    {
                        return ServletRunner.htmlBase()
                            + "/"
                            + name;
                    }
                });
        finderByType.put("wiki",
                new ItemManager()
                {
                    @Override
                    public List<String> find(boolean includeResources)
                    {
                        // A null extension lists every file, still skipping names ending in "~" or
                        // starting with ".".
                        return discoverFiles(
                                "var/wiki",
                                "", null,
                                includeResources);
                    }

                    @Override
                    protected String getItemPath(String name)
                    {
                        return "var/wiki/"
                            + name;
                    }
                });
        finderByType.put("xsl",
                new ItemManager()
                {
                    @Override
                    public List<String> find(boolean includeResources)
                    {
                        Set<String> discovered = new TreeSet<String>();
                        // Each root also serves as the path prefix, so names come back as
                        // "src/x/y.xsl", "lib/..." or "var/...". getItemPath returns these
                        // unchanged as paths from the working directory.
                        discoverFiles("src", discovered, "src", ".xsl", includeResources);
                        discoverFiles("lib", discovered, "lib", ".xsl", includeResources);
                        discoverFiles("var", discovered, "var", ".xsl", includeResources);
                        return new ArrayList<String>(discovered);
                    }

                    @Override
                    protected String getItemPath(String name)
                    {
                        return name;
                    }
                });
        finderByType.put("action",
                new ItemManager()
                {
                    @Override
                    public List<String> find(boolean includeResources)
                    {
                        return discoverFiles
                            ("var/site/action",
                             "", null,
                             includeResources);
                    }

                    @Override
                    protected String getItemPath(String name)
                    {
                        return "var/site/action/"
                            + name;
                    }
                });
    }

    private static final Logger log = Logger.getLogger(MaintainableItems.class);

    /**
     * Returns the chosen manager's list; with includeResources, names taken from resource indexes
     * carry a " (from: location)" suffix.
     */
    public static List<String> getItems(String type, boolean includeResources)
    throws NoSuchObjectException
    {
        return getManager(type).find(includeResources);
    }

    /**
     * Package-private lookup; an unregistered key such as "js" throws NoSuchObjectException.
     */
    static ItemManager getManager(String type)
    throws NoSuchObjectException
    {
        ItemManager finder = finderByType.get(type);
        if (finder == null)
            {
            throw new NoSuchObjectException("No finder with type: " + type);
            }
        return finder;
    }

    /**
     * Builds a fresh sorted list of files only, with no directory entries.
     */
    private static List<String> discoverFiles(String prefix,
            String currPath,
            String ext,
            boolean includeResources)
    {
        Set<String> set = new TreeSet<String>();
        discoverFiles(prefix, set, currPath, ext, false, includeResources);
        return new ArrayList<String>(set);
    }

    /**
     * Adds into the caller's set, so several roots or extensions can share one sorted result.
     */
    private static Set<String> discoverFiles(String prefix,
            Set<String> treeSet,
            String currPath,
            String ext,
            boolean includeResources)
    {
        return discoverFiles(prefix, treeSet, currPath, ext, false, includeResources);
    }
    
    /**
     * Names are relative paths built from currPath. With prefix "html" and currPath "", the file
     * "html/a/b.css" is reached at prefix "html/a" with currPath "a" and added as "a/b.css".
     * Directories named CVS are not entered, and extensions match case-insensitively. Names ending
     * in "~" or starting with "." are skipped. With includeDirectories, directories are added with
     * a trailing "/".
     */
    private static Set<String> discoverFiles(String prefix,
            Set<String> treeSet,
            String currPath,
            String ext,
            boolean includeDirectories,
            boolean includeResources)
    {
        File file = new File(prefix);
        if (file.exists())
        {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File curr = files[i];
                if (curr.isDirectory())
                {
                    if (!curr.getName().equals("CVS"))
                    {
                        if (includeDirectories)
                        {
                            if ((currPath != null) && (currPath != ""))
                            {
                                treeSet.add(currPath + "/" + curr.getName() + "/");
                            } else
                                {
                                treeSet.add(curr.getName() + "/");
                                }
                        }
                        // Recursion passes includeResources as false, so the resource indexes are
                        // read only by the top-level call.
                        discoverFiles(prefix + "/" + curr.getName(), treeSet,
                                (currPath != "" ? currPath + "/" : "")
                                        + curr.getName(), ext, includeDirectories, false);
                    }
                } else if ((ext == null)
                        || curr.getName().toUpperCase().endsWith(
                                ext.toUpperCase()))
                {
                    if (!curr.getName().endsWith("~")
                            && !curr.getName().startsWith("."))
                    {
                        if ((currPath != null) && (currPath != ""))
                        {
                            treeSet.add(currPath + "/" + curr.getName());
                        } else
                        {
                            treeSet.add(curr.getName());
                        }
                    }
                }
            }
        }
        // Every copy of ResourceManager.INDEX found on the class path is read. For each line not
        // starting with "#", the text before the first ":" is taken as a resource path.
        if (includeResources)
        {
            try
            {
                String projRoot = new File(".").getCanonicalPath();
                Enumeration<URL> urls =
                    MaintainableItems.class.getClassLoader().getResources
                    (ResourceManager.INDEX);

                while (urls.hasMoreElements())
                {
                    URL u = urls.nextElement();
                    String loc = u.toString();
                    // A jar URL is shortened to the jar's path, made relative to the working
                    // directory when under it. With working directory "/proj",
                    // "jar:file:/proj/lib/x.jar!/..." becomes "/lib/x.jar". Other URLs are shown
                    // in full.
                    if (loc.startsWith("jar:file:"))
                    {
                        loc = loc.substring("jar:file:".length());
                        if (loc.contains("!"))
                            loc = loc.substring(0, loc.indexOf("!"));

                        if (loc.startsWith(projRoot))
                        {
                            loc = loc.substring(projRoot.length());
                        }
                    }
                    try
                    {
                        BufferedReader in =
                            new BufferedReader(new InputStreamReader(u
                                    .openStream()));
                        for (String line = in.readLine();
                                line != null;
                                line = in.readLine())
                        {
                            if (line.trim().startsWith("#"))
                            {
                                continue;
                            }
                            String fn;
                            String[] split = line.split(":");
                            if (split.length > 0)
                            {
                                fn = split[0];
                                // A path is kept when it starts with prefix. The prefix and the
                                // separator after it are cut off, so with prefix "var/wiki" the
                                // entry "var/wiki/Home" becomes "Home". It then goes through the
                                // same extension, "~" and "." rules as disk files.
                                if ((prefix==null)
                                        || fn.startsWith(prefix))
                                {

                                    if (prefix != null)
                                    {
                                        fn =
                                                fn.substring(prefix.length() + 1);
                                    }
                                    if (((ext == null)
                                            || fn.toUpperCase().endsWith(
                                                    ext.toUpperCase()))
                                            && !fn.endsWith("~")
                                            && !fn.startsWith("."))
                                    {
                                        if ((currPath != null)
                                                && (currPath != ""))
                                        {
                                            fn = currPath + "/" + fn;
                                        }
                                        // If this is a duplication, don't add it
                                        if (!treeSet.contains(fn))
                                        {
                                            // Resource names are stored with their source, for
                                            // example "Home (from: /lib/x.jar)", so they stay
                                            // apart from the plain names found on disk.
                                            treeSet.add(fn + " (from: " + loc + ")");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e)
                    {
                        // A failing index is logged and skipped, and the next one is still read.
                        log.warn("Error reading from: " + loc, e);
                    }
                }
            } catch (IOException e)
            {
                // An error getting the working directory or the index list ends resource scanning,
                // keeping whatever was found on disk.
                log.warn("Error reading resources", e);
            }
        }

        return treeSet;
    }

    public static String getItem(String type, String itemName)
    throws NoSuchObjectException, IOException
    {
        return getManager(type).getItem(itemName);
    }

    public static void updateItem(String type,
            String itemName,
            String body)
    throws FileNotFoundException, NoSuchObjectException, IOException,
    RedirectException, TransformerException
    {
        getManager(type).updateItem(itemName, body);
    }

    public static void createItem(String type, String item)
    throws FileNotFoundException, NoSuchObjectException, IOException
    {
        // The type key doubles as the template name, so creating a "css" item copies
        // "css.template" when one exists.
        getManager(type).createItem(type, item);
    }

}
