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
public class RenderContext
{
	private static final Logger log = Logger.getLogger(RenderContext.class);

	public final static String SUPPRESS_HEADER = "suppressHeader";
	public final static String SUPPRESS_ALL = "supressAll";
	public final static String CONTENT_TYPE = "contentType";
	public final static String SITE_TITLE = "siteTitle";
	public final static String PAGE_TITLE = "pageTitle";
	public final static String HELP_CONTEXT = "helpContext";
	private final static String DEFAULT_HELP_CONTEXT = "index";

	public final static String MENU_PATH = "menuPath";
	public final static String MENU_NAME = "menuName";
	public final static StringConfigurationEntry CFG_DEFAULT_MENU_NAME = new StringConfigurationEntry("defaultMenu", "dropdown", "The default menu style to use.  Should be defined in lib/xsl/menu/[name].xsl.").setLevel(ConfigurationEntry.Relevance.Common);

	private final static String SCRIPT_REQUEST = "/js/ca.pelvirex.util.Request.js";

	static
	{
		try
		{
			// If the menu names cannot be read, the possible values stay unset and startup
			// continues.
			CFG_DEFAULT_MENU_NAME.setPossibleValues(MenuPkgrHandler.getMenuNames());
		} catch (IOException e)
		{
			log.warn("error getting menu names", e);
		}
	}

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<String> styles = new ArrayList<String>();
	private final List<String> scripts = new ArrayList<String>();

	public RenderContext()
	{
		set(CONTENT_TYPE, "text/html");

		// Only the configured menu is checked for its xsl file. The "dropdown" fallback is assumed
		// to exist.
		String menuName = CFG_DEFAULT_MENU_NAME.getStringValue();
		// Double-check to be sure its valid
		if (ResourceManager.getResource("lib/xsl/menu/" + menuName + ".xsl") == null)
		{
			log.warn("The menu: " + menuName + " as given in: " + CFG_DEFAULT_MENU_NAME + " is invalid.  lib/xsl/menu/" + menuName + ".xsl must exist.  Defaulting to 'dropdown'.");
			menuName = "dropdown";
		}
		set(MENU_NAME, menuName);
	}

	public void suppressAll()
	{
		set(SUPPRESS_ALL, "true");
	}

	public void set(String name, Object value)
	{
		attributes.put(name, value);
	}

	public void set(String name)
	{
		attributes.put(name, "true");
	}

	public void setTitle(String title)
	{
		attributes.put(RenderContext.PAGE_TITLE, title);
	}

	public void clear(String name)
	{
		attributes.remove(name);
	}

	public void setMenuPath(String path)
	{
		// This stores under "menuSelectedPath", not under MENU_PATH.
		attributes.put("menuSelectedPath", path);
	}

	/**
	 * A key mapped to null counts as absent, the same as a missing key.
	 */
	public boolean has(String name)
	{
		return attributes.get(name) != null;
	}

	public Object get(String name)
	{
		Object val = attributes.get(name);
		return val;
	}

	public Object get(String name, Object defaultVal)
	{
		Object val = attributes.get(name);
		if (val != null)
			return val;
		else
			return defaultVal;
	}

	public void suppressHeader()
	{
		attributes.put(SUPPRESS_HEADER, "true");
	}

	/**
	 * This writes the same key as suppressAll().
	 */
	public void supressAll()
	{
		attributes.put(SUPPRESS_ALL, "true");
	}

	public void setHelpContext(String ctx)
	{
		this.set(RenderContext.HELP_CONTEXT, ctx);
	}

	public String getHelpContext()
	{
		String ctx = getString(RenderContext.HELP_CONTEXT);
		if (ctx == null)
			ctx = DEFAULT_HELP_CONTEXT;
		return ctx;
	}

	@Override
	public String toString()
	{
		// Entries come out in HashMap order, and an empty context gives "".
		String vals = "";
		Iterator<String> i = attributes.keySet().iterator();
		while (i.hasNext())
		{
			String key = i.next();
			vals += key + "=" + attributes.get(key);
			if (i.hasNext())
				vals += ",";
		}
		return vals;
	}

	public String getString(String name)
	{
		Object val = get(name);
		if (val == null)
			return null;
		// Non-string values are converted to text, so flags set by set(name) read back as "true".
		return val + "";
	}

	public String getString(String name, String defaultVal)
	{
		String ret = getString(name);
		if (ret == null)
			ret = defaultVal;
		return ret;
	}

	public List<String> getStyles()
	{
		// This returns the live list. Callers who add to it directly bypass the duplicate check.
		return styles;
	}

	public List<String> getScripts()
	{
		return scripts;
	}

	public void addScript(String script)
	{
		if (!scripts.contains(script))
			scripts.add(script);
	}

	/**
	 * Includes the request script and the javascript for the given service.
	 * @param serviceName
	 * @enduser-icontent
	 */
	public void addService(String serviceName)
	{
		// Leading and trailing spaces are trimmed so they don't end up in the script path. A null
		// name throws.
		serviceName = serviceName.trim();

		addScript(SCRIPT_REQUEST);
		addScript("/svc/" + serviceName + ".js");
	}

	/**
	 * Includes the requested component/package as well as all of it's transitive requirements.
	 * @param pkgName 
	 * @throws FileNotFoundException
	 * @enduser-icontent
	 */
	public void addComponent(String pkgName) throws FileNotFoundException
	{
		addComponent(pkgName, new ArrayList<String>());
	}

	/**
	 * Includes the given package/component, except for anything found in libStack.  During the recursion, we may need to stop cycles.
	 * 
	 * @param fullName
	 *            - The full name of the component, using the '/' or '.' syntax.
	 * @param libStack
	 *            - Used mostly internally, these represent the set of
	 *            requesters we have gone through before.
	 * @throws FileNotFoundException 
	 */
	private void addComponent(String fullName, ArrayList<String> libStack) throws FileNotFoundException
	{
		// Already being included further up the chain
		if (libStack.contains(fullName))
			return;
		
		String pkgName = fullName;
		List<Requirement> requirements = new ArrayList<Requirement>();
		String componentName = null;
		// The split is at the first '/' only, so "pkg/comp.sub" gives package "pkg" and component
		// "comp.sub". The '.' split applies only when there is no '/'.
		if (fullName.contains("/"))
		{
			int pos = fullName.indexOf("/");
			componentName = fullName.substring(pos + 1);
			pkgName = fullName.substring(0, pos);
		}
		else if (fullName.contains("."))
		{
			int pos = fullName.indexOf(".");
			componentName = fullName.substring(pos + 1);
			pkgName = fullName.substring(0, pos);
		}

		// An unknown package or component aborts the include with FileNotFoundException. Anything
		// added before the throw stays in the lists.
		UIPackage pkg = UIPackageManager.get(pkgName);
		if (pkg == null)
			throw new FileNotFoundException("No such package: " + pkgName + ".  Check classpath.");
		// Package resources go in before component resources, and both go in before any
		// requirement. The scripts and styles lists keep that order.
		addResources(pkg.getResources());
		requirements.addAll(pkg.getRequirements());
		
		if (componentName != null)
		{
			Component comp = pkg.getComponent(componentName);
			if (comp == null)
				throw new FileNotFoundException("No such component: " + componentName);
			addResources(comp.getResources());
			requirements.addAll(comp.getRequirements());
		}

		// Handle any requirements, which may include other components.
		for (Requirement req : requirements)
		{
			if (req.getType() == Requirement.Type.JS)
				addScript(req.getFullName());
			else if (req.getType() == Requirement.Type.CSS)
				addStyle(req.getFullName());
			else if (req.getType() == Requirement.Type.Service)
				addScript("/svc/" + req.getName() + ".js");
			else if (req.getType() == Requirement.Type.Package)
			{
				// libStack is shared by the whole recursion and only grows, so any package already
				// listed as a requester is skipped. Example: A needs B and B needs A; A is pushed,
				// B is pushed, and the call back into A returns at once.
				libStack.add(fullName);
				addComponent(req.getFullName(), libStack);
			}
			else
				log.warn("Unknown type for requirement: " + req.getName()+" when including for library: "+pkgName);
		}
	}

	private void addResources(List<Resource> resources)
	{
		for (Resource res : resources)
		{
			if (res.getType() == Resource.Type.JSFile)
				addScript(res.getFullName());
			else if (res.getType() == Resource.Type.CSSFile)
				addStyle(res.getFullName());
		}
	}
	
	public void addStyle(String style)
	{
		addStyle(style, true);
	}
	
	public void addStyle(String style, boolean includeThemed)
	{
		if(includeThemed)
		{
			try
			{
				// Themed variants are added ahead of the base style. A failure to look them up is
				// only logged, and the base style is still added.
				List<String> found = ThemeManager.getStylesFor(style);
				for(String tstyle : found)
					if (!styles.contains(tstyle))
						styles.add(tstyle);
			}
			catch(IOException e)
			{
				log.warn("Unexpected", e);
			}
		}
		
		// Duplicates are dropped, so a style keeps the position of its first insertion.
		if (!styles.contains(style))
			styles.add(style);
	}
}
