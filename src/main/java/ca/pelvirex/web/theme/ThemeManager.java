package ca.pelvirex.web.theme;

import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.web.path.page.ua.UserAgentMatcherManager;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Resolves themed and user agent specific resources.
 */
public class ThemeManager {

    private static Logger log = Logger.getLogger(ThemeManager.class);


    /**
     * Picks the appropriate resource from the resource bundle
     */
    public static ResourceEntry getThemedResource(String path) {
        return getThemedResource(path, ServletRunner.htmlBase());
    }

    public static ResourceEntry getThemedResource(String path, String localDir) {
        String tryPath = path;
        String theme = getCurrentThemeName();
        List<String> uaTypes = UserAgentMatcherManager.getUserAgentTypes();

        if (tryPath == null) {
            tryPath = "";
        }

        while (tryPath.endsWith("/")) {
            if (tryPath.equals("/")) {
                tryPath = "";
                break;
            }
            tryPath = tryPath.substring(0, tryPath.length() - 1);
        }

        String fName = new File(tryPath).getName();
        int pos = fName.lastIndexOf(".");
        //Assume an extensionless file is the directory, default to index.page
        if (pos == -1) {
            tryPath = tryPath + "/index.page";
        }


        pos = tryPath.lastIndexOf(".");
        String ext = tryPath.substring(pos);
        String prefix = tryPath.substring(0, pos);

        //A list of file possibilities.
        //the first match here is returned, so the user agent ones come first
        List<String> possibilities = new ArrayList<String>();

        //Add all possible theme/ua combos
        for (String uaType : uaTypes) {
            possibilities.add(prefix + "." + theme + "." + uaType + ext);
            possibilities.add(prefix + "." + uaType + "." + theme + ext);
            possibilities.add(prefix + "." + uaType + ext);
        }

        //Generic-explicitly-themed version
        possibilities.add(prefix + "." + theme + ext);
        //Generic-unthemed version
        possibilities.add(prefix + ext);


        if (log.isDebugEnabled()) {
            String possStr = TextUtil.listToString(possibilities, "\n");
            log.debug("fixed possibilities in order are:\n" + possStr);
        }

        ResourceEntry foundAs = null;
        for (String poss : possibilities) {
            foundAs = ResourceManager.getResourceEntry(poss);
            if (foundAs == null)
                foundAs = ResourceManager.getResourceEntry(localDir + (poss.startsWith("/") ? "" : "/") + poss);
            if (foundAs == null)
                foundAs = ResourceManager.getResourceEntry("html" + (poss.startsWith("/") ? "" : "/") + poss);
            if (foundAs != null)
                break; // Find first posibility from the prioritised list
        }

        if (log.isDebugEnabled()) {
            if (foundAs != null)
                log.debug("Found as: " + foundAs);
            else
                log.debug("Not found in theme: " + path);
        }

        return foundAs;
    }

    /**
     * The current theme name; currently always the default theme.
     */
    public static String getCurrentThemeName() {
        return "default";
    }

    /**
     * Return the generic xsl wrapper to use to convert
     * an TextRenderables returned page fragment into a
     * navigable HTML document.
     */
    public static URL getSitePageTemplateURL() {
        ResourceEntry item = getThemedResource("page.xsl", "var/site");
        if (item == null)
            return null;
        return item.getLocation();
    }

    public static URL getSiteDirectoryListingURL() {
        ResourceEntry item = getThemedResource("dir.xsl", "var/site");
        if (item == null)
            return null;
        return item.getLocation();
    }

    /**
     * Discover what css files we have available for the logged in user
     * agence and the path specified.
     *
     * This only works for CSS files, for ordinary files
     * use getItemsFor
     */
    public static List<String> getStylesFor(String path) throws IOException {

        if (path.endsWith(".page"))
            return getStylesFor(path.substring(0, path.length() - 5) + ".css");

        if (!path.startsWith("/"))
            path = "/" + path;

        if (path.endsWith("/"))
            path = path + "index.css";

        return getItemsFor(path);
    }


    /**
     * Lookup an ordered collection of possible items.
     *
     * Returns the found items, in order, so it is possible to concatenate them
     * for XSL when needed.
     */
    public static List<String> getItemsFor(String path) {
        if (!path.startsWith("/"))
            path = "/" + path;

        //Put together all possibilities
        int pos = path.lastIndexOf(".");
        String prefix = path;
        String ext = "";
        if (pos > -1) {
            prefix = path.substring(0, pos);
            ext = path.substring(pos);
        }

        //Locate the parent dir (only used with index.ext)
        String parent = null;
        pos = path.lastIndexOf("/");
        if (pos > -1)
            parent = path.substring(0, pos + 1);

        List<String> uas = UserAgentMatcherManager.getUserAgentTypes();
        String theme = getCurrentThemeName();
        List<String> foundAs = new ArrayList<String>();
        List<String> filePossible = new ArrayList<String>();

        //The actual path
        filePossible.add(path);

        //The directory index file
        if (parent != null)
            filePossible.add(parent + "index" + ext);

        //Maybe the user has a specialised theme version
        filePossible.add(prefix + "." + theme + ext);

        //Add all possible theme/ua combos
        for (String ua : uas) {
            filePossible.add(prefix + "." + ua + ext);
            filePossible.add(prefix + "." + theme + "." + ua + ext);
            filePossible.add(prefix + "." + ua + "." + theme + ext);
        }

        if (log.isDebugEnabled()) {
            String possStr = TextUtil.listToString(filePossible, "\n");
            log.debug("possibilities for: " + path + " in order are:\n" + possStr);
        }

        for (String curr : filePossible) {
            URL info = ResourceManager.getResource(ServletRunner.htmlBase() + curr);
            if (info == null)
                info = ResourceManager.getResource("html" + curr);
            if (info != null && !foundAs.contains(curr))
                foundAs.add(curr);
        }


        if (log.isDebugEnabled()) {
            if (foundAs.isEmpty())
                log.debug("Found no item corresponding to: " + path);
            else {
                log.debug("Found items for: " + path + " as:\n" + TextUtil.listToString(foundAs, "\n"));
            }
        }

        return foundAs;
    }

    public static String getAgentThemeKey() {
        String ua = UserAgentMatcherManager.getUserAgentTypes().get(0);
        String theme = ThemeManager.getCurrentThemeName();
        return theme + "." + ua;
    }
}
