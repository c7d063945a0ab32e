/*
 * Adds a styles element of stylesheet links to a page document, built from the fixed base
 * stylesheets, the page's own stylesheet and those the render context asks for. Each is expanded
 * through the theme manager and kept in first-seen order without duplicates. Unless the session
 * marks the page slow or the user holds the development permission, the list goes through process.
 * That method concatenates the theme items into one generated file under css/dyn, optionally
 * compresses it with YUI Compressor, and names it by a hash of the sorted item names so later
 * requests reuse it.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.cache.CacheDirectoryManager;
import ca.pelvirex.web.dev.WebDevServiceImpl;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.web.theme.ThemeManager;

import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xsl.RenderContext;

/** Includes CSS files specified. */
public class StyleXMLPlugin implements PageXMLPlugin {
    /**
     * Read by process each time a combined file is built; when false the concatenation is
     * published without compression. Defaults to true.
     */
    private static final BooleanConfigurationEntry CFG_JS_YAHOO_OPTIMIZE = new BooleanConfigurationEntry("jsYahooOptimize", true, "Run Yahoo YUICompressor CSS optimizer");

    private String pagePath;
    private static final Logger log = Logger.getLogger(StyleXMLPlugin.class);
    /**
     * Watches the same directory that process writes combined files into; it is static, so every
     * plugin instance registers with the one manager.
     */
    private static final CacheDirectoryManager cacheManager = new CacheDirectoryManager(new File(ServletRunner.htmlBase() + "/css/dyn/"));

    public StyleXMLPlugin() {
    }

    @Override
    public void augment(final Document doc, final Element parent, final HttpServletRequest request, final QueryParams params, final RenderContext render) throws TransformerException {
        try {
            String path = params.getString(PagePathHandler.PARAM_PAGE_PATH);
            // Drops the last five characters of the page path and appends .css, so for example
            // docs/intro.html becomes /docs/intro.css.
            path = "/" + path.substring(0, path.length() - 5) + ".css";
            List<String> styles = new ArrayList<String>();
            String[] baseStyles = new String[] {
                "/css/page.css",
                "/css/elements.css",
                "/css/controls.css",
                "/css/tables.css",
                "/css/custom.css",
                "/css/print.css",
            };
            // Every list below is merged through contains-checks, so a name keeps the position of
            // its first appearance: base styles come first, then page styles, then render-context
            // styles.
            for (String baseStyle : baseStyles) {
                for (String themeStyle : ThemeManager.getStylesFor(baseStyle)) {
                    if (!styles.contains(themeStyle)) {
                        styles.add(themeStyle);
                    }
                }
            }
            for (String pageStyle : ThemeManager.getStylesFor(path)) {
                if (!styles.contains(pageStyle)) {
                    styles.add(pageStyle);
                }
            }
            for (String renderStyle : render.getStyles()) {
                if (!styles.contains(renderStyle)) {
                    styles.add(renderStyle);
                }
            }
            // Optimizes unless the session carries "pageSlow" or the user has the development
            // permission.
            boolean optimize = RequestHandlerThread.getSession().getAttribute(PagePathHandler.SESSION_SLOW) == null;
            optimize &= !Security.hasPermission(WebDevServiceImpl.PERM_INVOKE);
            // process may replace several names with one generated name; without optimization the
            // names are linked exactly as listed.
            if (optimize) {
                styles = process(styles);
            }
            // One link element with rel stylesheet and type text/css is added per name, all inside
            // a single styles element appended to parent.
            Element stylesE = doc.createElement("styles");
            parent.appendChild(stylesE);
            for (String style: styles) {
                Element ie = doc.createElement("link");
                stylesE.appendChild(ie);
                ie.setAttribute("href", style);
                ie.setAttribute("rel", "stylesheet");
                ie.setAttribute("type", "text/css");
            }
        }
        catch (Exception e) {
            // Any failure is only logged, so the page still renders, either without the styles
            // element or with only the links added before the failure.
            log.warn("Error adding styles", e);
        }
    }

    /**
     * Styles that have theme items are merged into one generated file (a single one is kept as it
     * is), placed first. Styles without items follow in their original order. Static and
     * synchronized: requests for the same set of styles, on any plugin instance, would otherwise
     * write and delete the same temporary and combined files at once.
     */
    private static synchronized List<String> process(final List<String> inStyles) throws IOException {
        List<String> outStyles = new ArrayList<String>();
        List<String> otherStyles = new ArrayList<String>();

        List<String> addedNames = new ArrayList<String>();
        List<String> resNames = new ArrayList<String>();
        // Splits the styles by whether the theme manager lists items for them; items shared by
        // several styles are kept once, in first-seen order.
        for (String inStyle : inStyles) {
            List<String> curr = ThemeManager.getItemsFor(inStyle);
            if (!curr.isEmpty()) {
                addedNames.add(inStyle);
                for (String one : curr) {
                    if (!resNames.contains(one)) {
                        resNames.add(one);
                    }
                }
            }
            else {
                otherStyles.add(inStyle);
            }
        }
        // With zero or one item no file is generated; a single item is linked directly in place of
        // the style that listed it.
        if (resNames.size() > 1) {
            // If there's more then one, add a css include for all of the resource names.
            String key = "";
            // The TreeSet sorts and removes duplicates, so the same set of items gives the same
            // key whatever their order: /b.css and /a.css give /a.css+/b.css.
            List<String> sortedNames = new ArrayList<String>(new TreeSet<String>(resNames));
            for (int i = 0; i < sortedNames.size(); i++) {
                String n = sortedNames.get(i);
                key += n;
                if (i + 1 < sortedNames.size()) {
                    key += "+";
                }
            }
            // A negative hash is negated, e.g. -42 gives 42, so the generated file name normally
            // carries no minus sign.
            int hashCode = key.hashCode();
            if (hashCode < 0) {
                hashCode *= -1;
            }
            String styleName = "/css/dyn/" + hashCode + ".css";
            File combinedFile = new File(ServletRunner.htmlBase() + styleName);
            // An existing combined file is linked without being rebuilt; only its absence starts
            // the concatenation.
            if (!combinedFile.exists()) {
                // If it doesn't exist, create it and add to the cache manager.
                combinedFile.getParentFile().mkdirs();
                List<URL> resURLs = new ArrayList<URL>();
                for (String n : resNames) {
                    // Each item is looked up first under the HTML base directory, then as a
                    // packaged html resource; items found by neither are left out of the file.
                    URL res = ResourceManager.getResource(ServletRunner.htmlBase() + n);
                    if (res == null) {
                        res = ResourceManager.getResource("html" + n);
                    }
                    if (res != null) {
                        resURLs.add(res);
                    }
                }
                // The .unopt and .opt temporaries sit beside the combined file, so the combined
                // file itself is only written once its content is complete.
                File unoptFile = new File(combinedFile.getParentFile(), combinedFile.getName() + ".unopt");
                File optFile = new File(combinedFile.getParentFile(), combinedFile.getName() + ".opt");
                File currFile = unoptFile;
                OutputStream tout = new BufferedOutputStream(new FileOutputStream(currFile));
                try {
                    // Write the unoptimized concatenation into the temp file.
                    try {
                        for (URL curr : resURLs) {
                            // A comment naming the source URL precedes each resource's content; a
                            // resource that fails to read is logged and the loop continues with
                            // the next one.
                            tout.write(("\n/* " + curr + ": */\n").getBytes());
                            try {
                                IOUtil.copy(curr.openStream(), tout);
                            }
                            catch (IOException e) {
                                log.warn("Error including resource: "+curr, e);
                                tout.write(("if (typeof console!='undefined') console.error('Server side error including resource: "+curr+"');\n").getBytes());
                            }
                        }
                    }
                    finally {
                        tout.flush();
                        tout.close();
                    }
                    // When enabled, the compressed copy replaces the concatenation as the content
                    // to publish; an IOException here falls into the catch below.
                    if (CFG_JS_YAHOO_OPTIMIZE.getBooleanValue()) {
                        CssCompressor compressor = new CssCompressor(new FileReader(currFile));
                        FileWriter fw = new FileWriter(optFile);
                        // YUI Compressor breaks output lines once they pass this column.
                        int linebreak = 1000;
                        compressor.compress(fw, linebreak);
                        fw.flush();
                        fw.close();
                        currFile = optFile;
                    }
                    // Finally copy the output into final.
                    String hdr = "" +
                        "/**\n" +
                        " * This is the combined output of: \n";
                    for (URL curr : resURLs) {
                        hdr += " *   " + curr + "\n";
                    }
                    hdr += " * To receive unmunged output, provide a ?clear=true param, or\n" +
                        " * have WebDevelopmentService.invoke permission without being admin.\n" +
                        " */\n";

                    // The header listing every source URL is written first, then the content of
                    // whichever temporary file was chosen.
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(combinedFile));
                    out.write(hdr.getBytes());
                    IOUtil.copy(new FileInputStream(currFile), out);
                    out.flush();
                    out.close();
                    // Make sure we update if any changes.
                    for (URL currURL : resURLs) {
                        cacheManager.addMonitor(currURL, combinedFile);
                    }
                    log.info("Created combined style: " + combinedFile.getAbsolutePath());
                }
                catch (IOException e) {
                    log.error("Error munging styles", e);
                    // A partly written combined file is removed, so it is built again next time.
                    combinedFile.delete();
                    // Returning the input list makes this request link the original, uncombined
                    // stylesheets.
                    return inStyles;
                }
                finally {
                    // Delete any temporary files.
                    unoptFile.delete();
                    optFile.delete();
                }
            }
            outStyles.add(styleName);
        } else {
            outStyles.addAll(resNames);
        }
        // Styles without theme items come after the combined or directly linked item names.
        outStyles.addAll(otherStyles);
        return outStyles;
    }

}
