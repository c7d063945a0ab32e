/*
 * Collects the values that one render reads. It holds a string-keyed attribute map and ordered,
 * duplicate-free lists of script and style paths. The constructor seeds the content type and a
 * menu name that has been checked against the menu XSL files. addComponent resolves a UI package,
 * and optionally one of its components, into those lists. It adds the package's files and walks
 * its requirements, recursing into required packages. addStyle also pulls in theme styles ahead of
 * each base style. Flag setters store the string "true", which has and getString then read.
 */
package xsl;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.web.dev.ui.Component;
import ca.pelvirex.web.dev.ui.Requirement;
import ca.pelvirex.web.dev.ui.Resource;
import ca.pelvirex.web.dev.ui.UIPackage;
import ca.pelvirex.web.dev.ui.UIPackageManager;
import ca.pelvirex.web.menu.MenuPkgrHandler;
import ca.pelvirex.web.theme.ThemeManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Context holds some key variables to be used at different levels of the render, processing and filtering.
 * @internal
 */
public class RenderContext {

    private static final Logger log = Logger.getLogger(RenderContext.class);
    
    public static final String SUPPRESS_HEADER = "suppressHeader";
    public static final String SUPPRESS_ALL = "supressAll";
    public static final String CONTENT_TYPE = "contentType";
    public static final String SITE_TITLE = "siteTitle";
    public static final String PAGE_TITLE = "pageTitle";
    public static final String HELP_CONTEXT = "helpContext";
    private static final String DEFAULT_HELP_CONTEXT = "index";
    public static final String MENU_PATH = "menuPath";
    public static final String MENU_NAME = "menuName";
    /**
     * Defaults to "dropdown". The static block below fills in the allowed values from the known
     * menu names once, at class load. If that lookup fails, only a warning is logged and no
     * allowed values are set.
     */
    public static final StringConfigurationEntry CFG_DEFAULT_MENU_NAME = new StringConfigurationEntry("defaultMenu", "dropdown", "The default menu style to use.  Should be defined in lib/xsl/menu/[name].xsl.").setLevel(ConfigurationEntry.Relevance.Common);
    private static final String SCRIPT_REQUEST = "/js/ca.pelvirex.util.Request.js";
    static {
        try {
            CFG_DEFAULT_MENU_NAME.setPossibleValues(MenuPkgrHandler.getMenuNames());
        } catch (IOException e) {
            log.warn("error getting menu names", e);
        }
    }

    private final Map<String,Object> attributes;
    private final List<String> styles;
    private final List<String> scripts;

    public RenderContext() {
        this.attributes = new HashMap<>();
        this.styles = new ArrayList<>();
        this.scripts = new ArrayList<>();

        set(CONTENT_TYPE, "text/html");
        String menuName = CFG_DEFAULT_MENU_NAME.getStringValue();
        // A configured menu counts as valid only if its XSL resource exists; otherwise "dropdown"
        // is used.
        if(ResourceManager.getResource("lib/xsl/menu/" + menuName + ".xsl") == null) {
            log.warn("The menu: " + menuName + " as given in: " + CFG_DEFAULT_MENU_NAME + " is invalid.  lib/xsl/menu/" + menuName + ".xsl must exist.  Defaulting to 'dropdown'.");
            menuName = "dropdown";
        }
        set(MENU_NAME, menuName);
    }

    /**
     * Has the same effect as supressAll: both store "true" under SUPPRESS_ALL.
     */
    public void suppressAll() {
        set(RenderContext.SUPPRESS_ALL, "true");
    }

    public void set(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * The flag form stores the string "true", so has(name) becomes true and getString(name)
     * returns "true".
     */
    public void set(String name) {
        attributes.put(name, "true");
    }

    public void setTitle(String title) {
        attributes.put(RenderContext.PAGE_TITLE, title);
    }

    /**
     * Removes the named value
     * @param name
     */
    public void clear(String name) {
        attributes.remove(name);
    }

    public void setMenuPath(String path) {
        // This is stored under the key "menuSelectedPath", not MENU_PATH.
        attributes.put("menuSelectedPath", path);
    }

    public boolean has(String name) {
        // A key mapped to null counts as absent here, and get with a default also returns the
        // default in that case.
        return attributes.get(name) != null;
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public Object get(String name, Object defaultVal) {
        Object val = attributes.get(name);
        if(val != null) {
            return val;
        }
        return defaultVal;
    }

    public void suppressHeader() {
        attributes.put(SUPPRESS_HEADER, "true");
    }

    public void supressAll() {
        attributes.put(SUPPRESS_ALL, "true");
    }

    public void setHelpContext(String ctx) {
        set(HELP_CONTEXT, ctx);
    }

    public String getHelpContext() {
        String ctx = getString(HELP_CONTEXT);
        if(ctx == null) {
            // With no help context set, "index" is used.
            ctx = DEFAULT_HELP_CONTEXT;
        }
        return ctx;
    }

    @Override
    public String toString() {
        // Joins key=value pairs with commas and no spaces, in HashMap iteration order, for example
        // "contentType=text/html,menuName=dropdown".
        String vals = "";
        Iterator<String> i = attributes.keySet().iterator();
        while(i.hasNext()) {
            String key = i.next();
            vals += key + "=" + attributes.get(key);
            if(i.hasNext()) {
                vals += ",";
            }
        }
        return vals;
    }

    public String getString(String name) {
        Object val = get(name);
        if(val == null) {
            return null;
        }
        // Any non-null value is turned into text through string concatenation.
        return "" + val;
    }

    public String getString(String name, String defaultVal) {
        String ret = getString(name);
        if(ret == null) {
            ret = defaultVal;
        }
        return ret;
    }

    public List<String> getStyles() {
        // Returns the live list, so changes made by a caller show up in this context.
        return styles;
    }

    public List<String> getScripts() {
        return scripts;
    }

    public void addScript(String script) {
        // Trimming before the duplicate check makes " a.js" and "a.js" a single entry; the first
        // insertion fixes its position.
        script = script.trim();
        if(! scripts.contains(script)) {
            scripts.add(script);
        }
    }

    /**
     * Includes the request script and the javascript for the given service.
     * @param serviceName
     * @enduser-icontent
     */
    public void addService(String serviceName) {
        // For "users", this adds the Request script and then "/svc/users.js", each at most once.
        serviceName = serviceName.trim();
        // Include the request object we're going to use
        addScript(SCRIPT_REQUEST);
        // Also load the service we intend to use
        addScript("/svc/" + serviceName + ".js");
    }

    /**
     * Includes the requested component/package as well as all of it's transitive requirements.
     * @param pkgName 
     * @throws FileNotFoundException
     * @enduser-icontent
     */
    public void addComponent(String pkgName) throws FileNotFoundException {
        addComponent(pkgName, new ArrayList<String>());
    }

    /**
     * libStack stops cycles. A name is added just before its required package is processed and is
     * never removed, so within one top-level call, a package that pulled in another returns at
     * once if reached again. A package with no package requirements is never recorded. Reaching it
     * a second time re-adds its files, and the duplicate checks absorb that.
     */
    private void addComponent(String fullName, ArrayList<String> libStack) throws FileNotFoundException {
        fullName = fullName.trim();
        if(libStack.contains(fullName)) {
            return;
        }
        // "foo/bar" or "foo.bar" means package foo, component bar
        String pkgName = fullName;
        List<Requirement> requirements = new ArrayList<>();
        String componentName = null;
        // The name is split at its first separator, checking slash before dot. "foo/bar.baz" gives
        // package "foo" and component "bar.baz", "foo.bar" gives "foo" and "bar", and "foo" alone
        // names only a package.
        if(fullName.contains("/")) {
            int pos = fullName.indexOf("/");
            componentName = fullName.substring(pos + 1);
            pkgName = fullName.substring(0, pos);
        } else if(fullName.contains(".")) {
            int pos = fullName.indexOf(".");
            componentName = fullName.substring(pos + 1);
            pkgName = fullName.substring(0, pos);
        }
        UIPackage pkg = UIPackageManager.get(pkgName);
        if(pkg == null) {
            throw new FileNotFoundException("No such package: " + pkgName + ".  Check classpath.");
        }
        // The package's own files and requirements come before the component's, so they appear
        // earlier in the lists.
        addResources(pkg.getResources());
        requirements.addAll(pkg.getRequirements());
        if(componentName != null) {
            Component comp = pkg.getComponent(componentName);
            if(comp == null) {
                throw new FileNotFoundException("No such component: " + componentName);
            }
            addResources(comp.getResources());
            requirements.addAll(comp.getRequirements());
        }
        // JS and CSS requirements are added by full name, a Service becomes /svc/<name>.js, and a
        // Package recurses. Any other type is logged and skipped.
        for(Requirement req : requirements) {
            if (req.getType() == Requirement.Type.JS) {
                addScript(req.getFullName());
                continue;
            }
            if (req.getType() == Requirement.Type.CSS) {
                addStyle(req.getFullName());
                continue;
            }
            if (req.getType() == Requirement.Type.Service) {
                addScript("/svc/" + req.getName() + ".js");
                continue;
            }
            if (req.getType() == Requirement.Type.Package) {
                libStack.add(fullName);
                addComponent(req.getFullName(), libStack);
                continue;
            }
            log.warn("Unknown type for requirement: " + req.getName() + " when including for library: " + pkgName);
        }
    }

    private void addResources(List<Resource> resources) {
        // Only JS and CSS files are taken; other resource types are silently ignored.
        for(Resource res : resources) {
            if(res.getType() == Resource.Type.JSFile) {
                addScript(res.getFullName());
                continue;
            }
            if(res.getType() == Resource.Type.CSSFile) {
                addStyle(res.getFullName());
            }
        }
    }

    public void addStyle(String style) {
        // The one-argument form always includes the theme variants.
        addStyle(style, true);
    }

    public void addStyle(String style, boolean includeThemed) {
        style = style.trim();
        // Theme styles go in before the base style. If the theme returns [t1], the list gains t1
        // and then the style. An IOException is logged, and the base style is still added.
        if(includeThemed) {
            try {
                List<String> found = ThemeManager.getStylesFor(style);
                for (String tstyle : found) {
                    if (!styles.contains(tstyle)) {
                        styles.add(tstyle);
                    }
                }
            } catch (IOException e) {
                log.warn("Unexpected", e);
            }
        }
        if(! styles.contains(style)) {
            styles.add(style);
        }
    }

}
