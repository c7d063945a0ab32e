/*
 * Renders ".page" XSL resources as HTML responses. canHandle turns a request path into a page
 * resource, tries index pages, redirects and loose segment matching, and applies a theme override.
 * It stores the match and its loaded XSL in instance fields, so canHandle must succeed on an
 * instance before handle runs on it. handle builds an XML description of the request and
 * transforms it with the page XSL. It then runs DOM tag processors, inserts the result into the
 * site template at its PAGE comment, and writes the HTML with streaming tag processors spliced in.
 * Static helpers build the request XML (addEnv, getXML) and keep a per-session list of input XML
 * for users allowed to record it.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.WebServiceRequestHandler;
import ca.pelvirex.web.dev.WebDevServiceImpl;
import ca.pelvirex.web.dev.WebDevelopmentService;
import ca.pelvirex.web.path.FileBasedPathHandler;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.web.stream.StreamTagProcessor;
import ca.pelvirex.web.stream.StreamingTagProcessor;
import ca.pelvirex.web.theme.ThemeManager;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import xsl.RenderContext;
import xsl.matcher.IEMatcher;

/**
 * Holds per-request state in instance fields. canHandle fills foundItem, xsl, loose, requestPath
 * and resolvedRequestPath, and handle reads them.
 */
@Position(50)
public class PagePathHandler extends FileBasedPathHandler {

	/**
	 * handle uses this prefix to pull the denied permission out of a TransformerException message:
	 * it takes the text between the prefix and " for user".
	 */
	private static final String PERMISSION_DENIED = "Permission denied: ";
	/**
	 * Key under which handle attaches its RenderContext to the request thread, so other code
	 * running in the same request can reach it.
	 */
	public static final String RHT_RENDER = "render";
	private static final Logger log = Logger.getLogger(PagePathHandler.class);

	private static final File xslLibRoot = new File("lib/xsl");

	/**
	 * Session key that holds the URL of a page whose XSL has no template for the chosen op and
	 * none for "/". It is set only for users who can record XML.
	 */
	public static final String SESSION_ABSENT_URL = "ABSENT_TEMPLATE_URL";

	private static final String DOCTYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";

	/**
	 * findPageComment finds this marker in the site template by text alone and ignores case;
	 * handle replaces it with the page content.
	 */
	public static final String PAGE_TAG = "<!--PAGE-->";
	/**
	 * handle adds this request parameter with resolvedRequestPath, the page path relative to the
	 * html base.
	 */
	public static final String PARAM_PAGE_PATH = "pagePath";
	/**
	 * Session attribute set to true while slow mode is on and removed when it is off; handle
	 * recomputes it on every request.
	 */
	public static final String SESSION_SLOW = "pageSlow";

	private static final String PARAM_SLOW = "slow";

	/**
	 * Groups 1 to 3 capture a script or style start tag, its body and its end tag. The lookbehind
	 * (?<!/) skips self-closed tags such as "<script/>". Group 4 captures text between the
	 * disable- and enable-output-escaping processing instructions. (?s) lets the reluctant bodies
	 * span lines, and each body stops at the first closing tag.
	 */
	private static final Pattern RAW_TEXT = Pattern.compile("(?s)(<(?:script|style)\\b[^>]*(?<!/)>)(.*?)(</(?:script|style)>)|<\\?"
			+ Result.PI_DISABLE_OUTPUT_ESCAPING + " \\?>(.*?)<\\?" + Result.PI_ENABLE_OUTPUT_ESCAPING + " \\?>");

	private static final boolean globalSlow;

	private static boolean classpathDumped = false;
	
	static {
		// Slow mode is on for every request when the JVM has a noCache system property, whatever
		// its value.
		globalSlow = System.getProperties().containsKey("noCache");
	}



	/**
	 * Set by canHandle or setXSL; handle throws a NullPointerException when it is still null.
	 */
	protected XSL xsl;

	/**
	 * The resource entry matched by canHandle, after any theme override.
	 */
	private ResourceEntry foundItem;



	private final List<DOMTagProcessor> tagProcessors = new ArrayList<DOMTagProcessor>();
	private final List<StreamingTagProcessor> streamProcessors = new ArrayList<StreamingTagProcessor>();
	private final List<PageXMLPlugin> pagePlugins = new ArrayList<PageXMLPlugin>();

	DocumentBuilderFactory docBuilderFactory =  DocumentBuilderFactory.newInstance();

	/**
	 * handle passes this value once as the "extra-path" parameter and then clears it, so it never
	 * carries over to a later request on the same instance.
	 */
	private String extraPath;

	private boolean tryMatch;


	/**
	 * Path segments left over when a parent page matched a deeper URL, joined by "/", for example
	 * "c" or "b/c". canHandle resets it before each match.
	 */
	private String loose;

	/**
	 * The path exactly as requested, with "/" in place of a null or empty path; it is used for the
	 * redirect and admin checks.
	 */
	private String origPath;

	private String requestPath;

	private URL xslLoc;

	/**
	 * foundItem's path without its "html/" or html-base prefix, for example "docs/index.page".
	 */
	private String resolvedRequestPath;
	
	/**
	 * Guards init, which both the constructor and canHandle call, so plugins and tag processors
	 * are instantiated only once.
	 */
	private boolean initialized = false;

	public PagePathHandler() {
		init();
	}
	
	/**
	 * Instantiates the registered PageXMLPlugin values and splits the TagProcessor values by type.
	 * DOMTagProcessor instances go to tagProcessors, StreamTagProcessor instances go to
	 * streamProcessors, and any other processor is logged and dropped.
	 */
	private void init() {
		if (initialized) return;
		pagePlugins.addAll(ResourceValue.instantiateValues(PageXMLPlugin.class));
        List <TagProcessor> vals = ResourceValue.instantiateValues(TagProcessor.class);
        for (TagProcessor val : vals) {
        	if (val instanceof DOMTagProcessor) {
        		tagProcessors.add((DOMTagProcessor)val);
    			log.info("Using dom tag processor: " + val.getClass().getName());
        	} else if (val instanceof StreamTagProcessor) {
        		streamProcessors.add((StreamingTagProcessor) val);
    			log.info("Using streaming tag processor: " + val.getClass().getName());
        	} else {
        		log.warn(val.getClass().getName() + " tag processor is neither a " +
        				DOMTagProcessor.class.getName() + " or a " +
        				StreamTagProcessor.class.getName() + "." +
        				"  Please extends one of these tag processors, as they are the only ones currently supported.");
        		
        	}
        }
        initialized = true;

	}

	/**
	 * Tries, in order: a direct resource, an index.page for the path (which may redirect), the
	 * admin login gate, and loose matching against parent pages. It then requires a ".page" entry,
	 * applies the theme override and loads the XSL. It returns true only when an XSL was loaded.
	 */
	@Override
	public boolean canHandle(String path) throws WebException, IOException {
		init();
		// Clears the leftover segments from the previous request handled by this instance.
		loose = null;
		if (path == null || path.length() == 0) {
			path = "/";
		}
		origPath = path;
		log.info("request is for: " + path);
		// Strips every leading and trailing slash, so "//docs/a/" becomes "docs/a".
		for (;path.startsWith("/");) {
			path = path.substring(1);
		}
		for (;path.endsWith("/");) {
			path = path.substring(0, path.length() - 1);
		}
		// The html base is tried first, then the "html/" resource tree.
		ResourceEntry info = ResourceManager.getResourceEntry(ServletRunner.htmlBase() + "/" + path);
		if (info == null) {
			info = ResourceManager.getResourceEntry("html/" + path);
		}
		if (info == null) {
			// A name with an extension other than .page belongs to other handlers: "logo.png"
			// returns false here, while "x.page" and "docs" carry on.
			String fn = new File(path).getName();
			if (fn.contains(".") && !fn.contains(".page")) {
				return false;
			}

			// A real directory under the html base counts as a page only when it holds an
			// index.page.
			File asDir = new File(ServletRunner.htmlBase() + "/" + path);
			if (asDir != null && asDir.isDirectory() && asDir.exists()) {
				// don't match directories...
				if (!new File(asDir, "index.page").exists()) {
					return false;
				}
			}

			// Rebuilds the path from origPath with its leading slash, so "/docs" becomes
			// "/docs/index.page" and "/" becomes "/index.page".
			path = origPath;
			if (path.equals("/")) {
				path = "";
			}

			path = (path.length() > 0 && !path.equals("/")) ? path : "";
			if (!path.endsWith(".page")) {
				path += "/index.page";
			}
			info = ResourceManager.getResourceEntry(ServletRunner.htmlBase() + "/" + path);
			if (info == null) {
				info = ResourceManager.getResourceEntry("html" + path);
			}


			
			HttpServletRequest req = RequestHandlerThread.getRequest();
			// A found index page for a path without a trailing slash causes a redirect that keeps
			// the query, for example "/docs?x=1" to "/docs/index.page?x=1". A path ending in "/"
			// keeps the entry and no redirect happens.
			if (!origPath.endsWith("/")) {
				if (info != null) {
					throw new RedirectException(origPath + "/index.page" + (req.getQueryString() != null ? "?" + req.getQueryString() : ""));
				}
			}

		}

		String secURL = Security.getLoginURI();


		// For the default user every "/admin" path requires login. The exceptions are the login
		// URI or "/admin/security/setup" when the page was found directly (info not null), and any
		// request made while the web service is initializing.
		if (Security.isDefaultUser()) {
			if (origPath.startsWith("/admin")) {
				// the login and setup pages are open as requested, not as a page found for loose segments
				if (info == null || !origPath.startsWith(secURL)) {
					// this is only for admin operations
					if (info == null || !origPath.startsWith("/admin/security/setup")) {
						if (!WebServiceRequestHandler.isInitializing()) {
							throw new PermissionDeniedException("Please login.");
						}
					}
				}
			}
		}


		// Nothing was found directly, so a parent page may take the trailing segments as loose
		// values.
		if (info == null) {
			for (;path.startsWith("/");) {
				path = path.substring(1);
			}
			info = tryMatching(path);
			if (info != null) {
				log.info("Handling with: " + info.getPath() + " and: " + loose + " as a loose parameter.");
			}
		}

		// Only entries whose name contains ".page" are rendered; anything else is declined.
		if (info == null || !info.getName().contains(".page")) {
			log.debug("Rejecting non page: " + path);
			return false;
		}

		// A themed copy of the resource takes precedence over the base one.
		ResourceEntry themed = ThemeManager.getThemedResource(info.getPath());
		if (themed != null) {
			info = themed;
		}

		log.info("Delivering: " + origPath + " from: " + info.getLocation());

		foundItem = info;
		requestPath = path;
		// Strips the resource-tree prefix: "html/docs/index.page" becomes "docs/index.page".
		resolvedRequestPath = foundItem.getPath();
		if (resolvedRequestPath.startsWith("html/")) {
			resolvedRequestPath = resolvedRequestPath.substring(5);
		}
		if (resolvedRequestPath.startsWith(ServletRunner.htmlBase())) {
			resolvedRequestPath = resolvedRequestPath.substring(ServletRunner.htmlBase().length()+1);
		}
		xslLoc = foundItem.getLocation();
		// WebException passes through unchanged; any other failure to load the stylesheet is
		// wrapped with its URL.
		try {
			xsl = getXSL(xslLoc);
		} catch (WebException e) {
			throw e;
		} catch (Exception e) {
			throw new WebException("Unexpected error getting xsl: " + xslLoc, e);
		}

		// now we can check for the existence of the loose param within the xsl
		if (loose != null && loose.length() > 0) {
			boolean hasLoose = true;
			try {
				hasLoose = xsl.hasParameterNamed("loose");
			} catch (Exception e) {
				log.warn("Unable to check for loose parameter due to error", e);

			}
			if (!hasLoose) {
				log.warn("Page is missing loose parameter\nPage: " + xsl.getSourceKey() + "\n" +
						"Solution: add a <xsl:param name=\"loose\"/> element\n" +
						"The missing loose value is: " + loose);
				throw new FileNotFoundException(path);
			}
		}
		if (xsl != null) {
			log.debug("Delivering page from: " + foundItem.getLocation());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the XSL for a resource path directly, without path resolution. The local foundItem
	 * hides the field, so only xslLoc and xsl change.
	 */
	protected void setXSL(String path) throws WebException {
		ResourceEntry foundItem = ResourceManager.getResourceEntry(path);
		xslLoc = foundItem.getLocation();
		try {
			xsl = getXSL(xslLoc);
		} catch (WebException e) {
			throw e;
		} catch (Exception e) {
			throw new WebException("Unexpected error getting xsl: " + xslLoc, e);
		}

	}

	/**
	 * Normalizes to an index page before matching: "a/b/c" becomes "a/b/c/index.page", and a
	 * ".page" path is kept as is.
	 */
	private ResourceEntry tryMatching(String path) {

		if (!path.endsWith(".page")) {
			for (; path.endsWith("/");) {
				path = path.substring(0, path.length() - 1);
			}
			path += "/index.page";
		}
		return tryMatching(path, "");
	}

	private ResourceEntry tryMatching(String path, String tloose) {

		ResourceEntry foundAs = ThemeManager.getThemedResource(path);
		if (foundAs == null) {
			int pos = path.lastIndexOf("/");
			if (pos == -1) return null;
			String fpath = path.substring(0, pos);
			if (fpath.length() == 0) {
				return null;
			}
			String fname = path.substring(pos + 1);
			pos = fpath.lastIndexOf("/");
			if (pos == -1) {
				tloose = fpath + (tloose.length() > 0 ? "/" : "") + tloose;
				fpath = "";
			} else {
				tloose = fpath.substring(pos+1) + (tloose.length() > 0 ? "/" : "") + tloose;
				fpath = fpath.substring(0, pos);
			}
			ResourceEntry re = tryMatching(fpath + ".page", tloose);
			if (re != null) {
				return re;
			} else {
				fpath += "/" + fname;
				return tryMatching(fpath, tloose);
			}
		}
		if (tloose.length() > 0) {
			loose = tloose;
		}
		return foundAs;
	}

	/**
	 * Builds the input XML, transforms it with the page XSL into a div and post-processes it.
	 * Unless suppressed, it places the result in the site template. It then un-escapes raw text
	 * and writes the HTML, letting streaming tag processors write their tags' output in place. It
	 * returns null on every path.
	 */
	@Override
	protected Object handle(PrintWriter w) throws IOException, WebException  {
		if (xsl == null) {
			throw new NullPointerException("xsl is null");
		}

		if (this.extraPath != null) {
			params.addParam("extra-path", this.extraPath);
			this.extraPath = null;
		}
		Document xmlDoc = null;
		String body = null;

		HttpSession sess = RequestHandlerThread.getSession();

		// A GenerationXML left in the session under "gen-xml" is recorded once into the session's
		// XML list and then removed.
		if (sess.getAttribute("gen-xml") != null && canRecordXML()) {
			WebDevServiceImpl.GenerationXML genXML = (WebDevServiceImpl.GenerationXML) sess.getAttribute("gen-xml");
			recordXML(genXML.url, genXML.name, genXML.xml);
			sess.removeAttribute("gen-xml");
		}
		// Slow mode is on by default for noCache JVMs, administrators and users with PERM_INVOKE.
		// An explicit "slow" parameter overrides it either way.
		boolean slow = globalSlow || Security.isAdministratorUser() || Security.currentUser().hasPermission(WebDevelopmentService.PERM_INVOKE);

		if (params.hasParam(PARAM_SLOW)) {
			slow = params.getBoolean(PARAM_SLOW);
		}
		if (slow) {
			sess.setAttribute(SESSION_SLOW, true);
		} else {
			sess.removeAttribute(SESSION_SLOW);
		}
		try {


			// Attached to the request thread before the transform, so code run during rendering
			// can add scripts and settings. IE clients get a different DOM script from all others.
			RenderContext render = new RenderContext();
			RequestHandlerThread.augment(PagePathHandler.RHT_RENDER, render);
			render.set("theme", ThemeManager.getCurrentThemeName());

			render.addScript("/js/ca.pelvirex.util.Util.js");
			render.addScript("/js/ca.pelvirex.util.DOM.js");
			IEMatcher ie = new IEMatcher();
			if (ie.matches()) {
				render.addScript("/js/ca.pelvirex.util.DOM.ie.js");
			} else {
				render.addScript("/js/ca.pelvirex.util.DOM.others.js");
			}

			// These entries are passed to the page XSL as stylesheet parameters.
			Map<String, Object> templateParams = new HashMap<String, Object>();
			User u = Security.getCurrentUser();
			u.fetchModules();
			templateParams.put("user", u);
			templateParams.put("render", render);
			templateParams.put("util", new XSLUtil(request, response, params));
			templateParams.put("session", sess);

			// Loose segments are also split into numbered parameters, but only those the XSL
			// declares. For loose "x/y" the XSL gets loose="x/y", loose1="x" and loose2="y".
			if (loose != null && loose.length() > 0) {
				templateParams.put("loose", loose);
				String[] splitLoose = loose.split("/");
				for (int i = 0; i < splitLoose.length; i++) {
					String ln = "loose" + (i+1);
					if (this.xsl.hasParameterNamed(ln)) {
						templateParams.put(ln, splitLoose[i]);
					}
				}
			}
			params.addParam(PARAM_PAGE_PATH, this.resolvedRequestPath);
			xmlDoc = new DocumentImpl();

			// The operation is taken from getFirstAndSingleKey, else from the "op" parameter, else
			// "index". It names the root element of the input XML, for example <index>.
			String op = params.getFirstAndSingleKey();
			if (op == null) {
				op = params.getString("op", null);
			}
			if (op == null) {
				op = "index";
			}
			// Lets the dev service's createTemplate calls come back to this URL when the page
			// cannot handle the op.
			if (canRecordXML() && !xsl.hasTemplateMatching(op) && !xsl.hasTemplateMatching("/")) {
				// the createTemplate* calls of WebDevelopmentService come back here
				sess.setAttribute(SESSION_ABSENT_URL, RequestHandlerThread.getURLString());
			}
			Element e = xmlDoc.createElement(op);
			xmlDoc.appendChild(e);
			addEnv(xmlDoc, e, request, response, params);
			// Parameters set on the request thread are added last, so they replace template
			// parameters with the same name.
			Map<String, Object> xslParams = RequestHandlerThread.getXSLParams();
			if (xslParams != null && !xslParams.isEmpty()) {
				templateParams.putAll(xslParams);
			}
			if (log.isDebugEnabled()) {
				log.debug("RENDER before: " + render);
			}
			xsl.supressXMLHeader();
			// The page output goes under a bare <div> in its own document; the wrapper is cut from
			// the serialized HTML further down.
			Document contentDoc = XMLUtil.newDocument();
			Element contentE = contentDoc.createElement("div");
			contentDoc.appendChild(contentE);
			transform(xmlDoc, templateParams, contentE);

			String xml = XMLUtil.documentToString(xmlDoc);

			if (log.isDebugEnabled()) {
				log.debug("XML:\n" + xml);
			}

			// The previous page's recorded XML is cleared before this request's input XML is
			// recorded.
			wipeXML();
			recordXML(RequestHandlerThread.getURLString(), "page:" + request.getRequestURI(), xml);

			// DOM tag processors run on the page content before it is wrapped in the site
			// template.
			postProcessHTML(contentE, templateParams, xsl, xml);

			Properties outputProperties = xsl.getOutputProperties();
			// A RenderContext entry named "supressAll" makes the page content the whole response,
			// with no site template.
			if (!render.has("supressAll")) {
				URL siteTemplate = ThemeManager.getSitePageTemplateURL();
				if (siteTemplate == null) {
					log.warn("Could not find site template file." +
							"  Installation error?  Check to see var/site/page.xsl exists.\n" +
							"Transforming directly.");
				} else {
					XSL siteXSL = XSL.getXSL(siteTemplate);

					String loginURL = Security.getLoginURI();
					if (loginURL != null) templateParams.put("loginURL", loginURL);
					
					


					// Read again so that parameters added during the page transform and
					// post-processing reach the site template as well.
					xslParams = RequestHandlerThread.getXSLParams();
					if (xslParams != null && !xslParams.isEmpty()) {
						templateParams.putAll(xslParams);
					}

					siteXSL.supressXMLHeader();
					DOMResult domResult = new DOMResult();
					// The site template gets a fresh input document. Its root is named from the
					// "op" parameter, not from the single key, and the page plugins augment it.
					xmlDoc = new DocumentImpl();
					e = xmlDoc.createElement(params.getString("op", "index"));
					xmlDoc.appendChild(e);
					addEnv(xmlDoc, e, request, response, params);
					for (PageXMLPlugin plugin : pagePlugins) {
						plugin.augment(xmlDoc, xmlDoc.getDocumentElement(), request, params, render);
					}
					
					xml = XMLUtil.documentToString(xmlDoc);

					siteXSL.transform(new StreamSource(new StringReader(xml)), templateParams, domResult);
					Document templateDoc = (Document) domResult.getNode();
					
					// now replace <!--PAGE--> comment with contents.
					postProcessHTML(templateDoc.getDocumentElement(), templateParams, siteXSL, xml);

					// The site template must contain the PAGE comment; without it there is nowhere
					// to put the content.
					Comment toReplaceComment = findPageComment(templateDoc.getDocumentElement());
					if (toReplaceComment == null) {
						throw new WebException("Expected a <!--page--> comment in " + siteXSL.getSourceKey());
					}


					Node importP = toReplaceComment.getParentNode();

					// Each child of the page div is imported in order before the comment, between
					// Start and End marker comments, and the comment is then removed.
					importP.insertBefore(templateDoc.createComment("Start content from: " + this.xsl.getSourceKey()), toReplaceComment);

					NodeList nodesToImport = contentE.getChildNodes();
					for (int i = 0; i < nodesToImport.getLength(); i++) {
						Node toImport = nodesToImport.item(i);
						Node importE = templateDoc.importNode(toImport, true);
						importP.insertBefore(importE, toReplaceComment);
					}

					importP.insertBefore(templateDoc.createComment("End content from: " + this.xsl.getSourceKey()), toReplaceComment);
					importP.removeChild(toReplaceComment);

					contentDoc = templateDoc;
					contentE = templateDoc.getDocumentElement();

					// now merge outputProperties of the sites xsl
					Properties siteProperties = siteXSL.getOutputProperties();
					// Output properties from the page XSL win; the site XSL only supplies keys the
					// page leaves unset.
					for (String key : siteProperties.stringPropertyNames()) {
						if (!outputProperties.containsKey(key)) {
							outputProperties.setProperty(key, siteProperties.getProperty(key));
						}
					}

				}
			}
			this.getDefaultOutputFormat();

			String trim = XMLUtil.toString(contentE);

			// remove the xml declaration and the wrapping <div> element
			
			int tpos = trim.indexOf("<?xml");
			if (tpos >= 0) {
				tpos = trim.indexOf("?>");
				trim = trim.substring(tpos + 2);
			}
			tpos = trim.indexOf("<div>");
			if (tpos == 0) {
				trim = trim.substring(0, tpos) + trim.substring(tpos + 5);
				trim = trim.substring(0, trim.length() - 6);
			}
			String html = trim;
			// text stays escaped, but for the contents of script and style elements and the text
			// written with disable-output-escaping (without the instructions that mark it)
			Matcher raw = RAW_TEXT.matcher(html);
			StringBuffer unescaped = new StringBuffer();
			// quoteReplacement keeps "$" and "\" in the text literal. The processing instructions
			// that matched group 4 are dropped from the output.
			while (raw.find()) {
				raw.appendReplacement(unescaped, Matcher.quoteReplacement(raw.group(1) != null
						? raw.group(1) + XMLUtil.unescape(raw.group(2)) + raw.group(3) : XMLUtil.unescape(raw.group(4))));
			}
			raw.appendTail(unescaped);
			// An HTML5 doctype is always prepended, whatever the output properties say.
			html = "<!DOCTYPE HTML>\n" + unescaped;

			
			if (log.isDebugEnabled()) {
				log.debug("After post processing:\n" + html);
			}


			// but we need to find out where all the streaming tag processors are

			
			int endPos = 0;
			// HTML before each streaming tag is written as is, and the processor writes its output
			// in place of the tag. endPos marks the first character not yet written.
			for (StreamingTagProcessor proc : streamProcessors) {
				int pos = html.indexOf("<" + proc.getTag(), endPos);
				while (pos != -1) {
					w.println(html.substring(endPos, pos));
					endPos = html.indexOf("</" + proc.getTag() + ">", pos);
					// If there is no closing tag, or the first ">" after the start is the end of a
					// "/>", the tag is self-closed and ends after "/>". Otherwise it ends after
					// "</tag>": for tag "x" that is the index of "</x>" plus 1 + 3.
					if (endPos == -1 || html.indexOf(">", pos) == html.indexOf("/>", pos) + 1) {
						endPos = html.indexOf("/>", pos);
						if (endPos == -1) {
							throw new ParseException("Could not find end to stream tag", pos);
						}
						endPos += 2;
					} else {
						endPos += proc.getTag().length() + 3;
					}
					final String streamTag = html.substring(pos, endPos);
					// The tag text is parsed as a document of its own, and its child elements are
					// absorbed into the request parameters before streaming.
					Element streamElem = XMLUtil.loadDocument(new StringReader(streamTag)).getDocumentElement();

					// allow the sax tag processing of params to be read in.
					params.absorbElements(streamElem);
					// On failure, each matching <on exception="..."> child, matched by full or
					// simple class name, gets an XML description with a stack trace from
					// StackUtil.getStackTrace(t, 10). That description is logged at info level,
					// and the throwable is then rethrown.
					try {
						proc.stream(w, streamElem, params, this.xsl);
					} catch (Throwable t) {
						// look for <on> setups.
						NodeList ons = streamElem.getElementsByTagName("on");
						boolean handled = false;
						for (int i = 0; i < ons.getLength(); i++) {
							Element currOn = (Element) ons.item(i);
							String eVal = currOn.getAttribute("exception");
							if (eVal != null) {
								if (eVal.equals(t.getClass().getName()) || eVal.equals(t.getClass().getSimpleName())) {
									String eOP = currOn.getAttribute("op");
									if (eOP != null) {
										String exml = "<" + eOP + " cause=\"" + t.getClass().getName() + "\"><[!CDATA[\n" + 
												StackUtil.getStackTrace(t, 10) + "\n" +
												"]]></" + eOP + ">\n";
										log.info("exception xml: " + exml);
									} else {
										log.warn("Expected op attribute for on handler for exception: " + e.getClass().getName() + " in <" + streamElem.getNodeName() + ">");
									}
								}
							} else {
								log.warn("Expected exception attribute for on handler in <" + streamElem.getNodeName() + ">");
							}
						}
						if (!handled) {
							throw t;
						}
					}
					pos = html.indexOf("<" + proc.getTag(), endPos);
				}
			}
			
			// Everything after the last streamed tag; the headers and the conditional GET check
			// come before it is written.
			String remainder = html.substring(endPos);
			if (remainder != null) {
				
				// check last modified
				Map <String, String> addedHdrs = RequestHandlerThread.getAddedHeaders(); 
				
				// If the Last-Modified header added for this request is not later than
				// If-Modified-Since, the response is "not modified" and the remainder is not
				// written. If either date fails to parse, the request's "ETag" header is compared
				// with the added ETag instead.
				String ifModifiedSince = request.getHeader("If-Modified-Since");
				String lastModified = addedHdrs.get("Last-Modified");
				if (ifModifiedSince != null && lastModified != null) {
					try {
						long ifModifiedSinceTime = RequestHandlerThread.FORMAT_LAST_MODIFIED.parse(ifModifiedSince).getTime();
						long lastModifiedTime = RequestHandlerThread.FORMAT_LAST_MODIFIED.parse(lastModified).getTime();
						if (lastModifiedTime <= ifModifiedSinceTime) {
							response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
							if (log.isDebugEnabled()) {
								log.debug("Conditional get check returning 302: NOT_MODIFIED since: " + ifModifiedSince);
							}
							return null;
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Delivering page as has changed since last modified: " + ifModifiedSince);
							}
						}
					} catch (ParseException pe) {
						String retag = request.getHeader("ETag");
						String cetag = addedHdrs.get("ETag");
						
						if (retag != null && cetag != null) {
							if (retag.equals(cetag)) {
								response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
								if (log.isDebugEnabled()) {
									log.debug("Conditional get check returning 302: NOT_MODIFIED as etag unchanged: " + retag);
								}
								return null;
							} else {
								if (log.isDebugEnabled()) {
									log.debug("Delivering page as has changed since etag: " + retag);
								}
							}
						}
					}
					
				}
				
				// Added headers are copied to the response. Content-Type, from the render
				// context's contentType or else "text/html", Cache-Control "private" and Expires
				// "0" are set only when no added header already gives them.
				for (String key : addedHdrs.keySet()) {
					String val = addedHdrs.get(key);
					response.setHeader(key, val);
					if (log.isDebugEnabled()) {
						log.debug("Added header: " + key + "=" + val);
					}
				}
				
				if (!addedHdrs.containsKey("Content-Type")) {
					String ct = render.getString("contentType");
					if (ct == null || ct.length() == 0) {
						ct = "text/html";
					}
					response.setContentType(ct);
				}
				if (!addedHdrs.containsKey("Cache-Control")) {
					response.addHeader("Cache-Control", "private");
				}
				if (!addedHdrs.containsKey("Expires")) {
					response.addHeader("Expires", "0");
				}
				w.println(remainder);
			}
		} catch (TransformerException e) {
			// Unwraps nested TransformerException causes, so a SecurityException thrown inside the
			// transform reaches the caller as itself.
			Throwable cause = e.getException();
			while (cause != null && cause instanceof TransformerException) {
				cause = ((TransformerException) cause).getException();
			}
			if (cause != null && cause instanceof SecurityException) {
				log.error("SecurityException for url: " + request.getRequestURI(), e);
				throw (SecurityException)cause;
			}
			String emsg = e.getMessage();
			// Turns a message such as "Permission denied: edit for user x" into a
			// PermissionDeniedException carrying "edit".
			if (emsg.contains(PERMISSION_DENIED)) {
				int pos = emsg.indexOf(PERMISSION_DENIED) + PERMISSION_DENIED.length();
				int pos2 = emsg.indexOf(" for user");
				log.warn("Permission denied within TransformerException", e);
				throw new PermissionDeniedException(emsg.substring(pos, pos2));
			}
			User u = Security.getCurrentUser();
			// Developers may be redirected to the XSL fix prompt. Otherwise the error is logged
			// with its location and rethrown as a WebException.
			if (u.hasPermission(WebDevelopmentService.PERM_INVOKE)) {
				if (handleDevTransformerException(e, response, w)) {
					return null;
				}
			}
			log.error("TransformerException for url: " + request.getRequestURI() + " " + e.getLocationAsString(), e);

			throw new WebException(e.getMessage());
		}  catch (SecurityException e) {
			log.error("SecurityException for url: " + request.getRequestURI(), e);
			throw e;
		} catch (SAXParseException e) {
			log.error("Error in body:\n" + body);
			throw new WebException("Sax parse error in: " + e.getPublicId() + ":" + e.getLineNumber() + " col " + e.getColumnNumber() + " sys:" + e.getSystemId(), e);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (WebException e) {
			throw e;
		} catch (Throwable e) {
			log.error("Error processing url: " + (request != null ? request.getRequestURI() : "unknown"), e);
			throw new WebException("Error processing", e);
		}

		return null;
	}


	/**
	 * Runs the page XSL on the input document and appends the output under contentE; subclasses
	 * may override how the page is transformed.
	 */
	protected void transform(Document xmlDoc, Map<String, Object> templateParams,
			Element contentE) throws TransformerException {

		xsl.transform(new DOMSource(xmlDoc), templateParams, new DOMResult(contentE));

	}

	/**
	 * Builds an indented XHTML OutputFormat without an XML declaration, using ISO-8859-1 and the
	 * XHTML Strict doctype.
	 */
	private OutputFormat getDefaultOutputFormat() {
		OutputFormat fmt = new OutputFormat();
		fmt.setIndent(1);
		fmt.setIndenting(true);

		fmt.setOmitXMLDeclaration(true);
		fmt.setMethod("xhtml");
		fmt.setEncoding("ISO-8859-1");
		fmt.setDoctype("-//W3C//DTD XHTML 1.0 Strict//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd");

		return fmt;
	}

	/**
	 * Copies xsl:output properties onto an OutputFormat; for the boolean ones, only "yes" or
	 * "true" count as true.
	 */
	private void absorbOutputProperties(OutputFormat of, Properties outputProperties) {
		String indent = outputProperties.getProperty("indent");
		if (indent != null) {
			of.setIndenting(indent.equals("yes") || indent.equals("true"));
		}
		String method = outputProperties.getProperty("method");
		if (method != null) {
			of.setMethod(outputProperties.getProperty("method"));
		}
		String sysType = outputProperties.getProperty("doctype-system");
		if (sysType != null) {
			of.setDoctype("doctype-system", sysType);
		}
		String pubType = outputProperties.getProperty("doctype-public");
		if (pubType != null) {
			of.setDoctype("doctype-public", pubType);
		}

		String omitXMLDecl = outputProperties.getProperty("omit-xml-declaration");
		if (omitXMLDecl != null) {
			of.setOmitXMLDeclaration(omitXMLDecl.equals("yes") || omitXMLDecl.equals("true"));
		}

	}	

	/**
	 * Searches depth-first in document order and returns the first comment whose text is exactly
	 * "PAGE", in any case. "<!--page-->" matches, but "<!-- PAGE -->" has six characters and does
	 * not.
	 */
	private Comment findPageComment(Node curr) {
		if (curr instanceof Comment) {
			String text = curr.getTextContent();
			if (text != null) {
				if (text.length() == 4) {
					if (text.toUpperCase().equals("PAGE")) {
						return (Comment) curr;
					}
				}
			}
		}
		if (curr instanceof Element) {

			NodeList cn = curr.getChildNodes();
			for (int i = 0; i < cn.getLength(); i++) {
				Node cc = cn.item(i);
				Comment cmt = findPageComment(cc);
				if (cmt != null) return cmt;
			}
		}
		return null;
	}

	/**
	 * Reads the stylesheet path from the text after "stylesheet: " up to the next newline. It only
	 * acts on paths under the working directory that end in .page or .xsl. Such a path is made
	 * relative, and for .page also made relative to the html base, so "<base>/a/b.page" becomes
	 * "a/b.page". The line number is read from "Line#: N;". The details go into the session before
	 * the redirect. It returns false in every other case.
	 */
	private boolean handleDevTransformerException(TransformerException e, HttpServletResponse response,
			PrintWriter w) throws RedirectException {
		String msg = e.getMessage();
		int pos = msg.indexOf("stylesheet: ");
		if (pos > -1) {
			msg = msg.substring(pos);
			pos = msg.indexOf("\n");
			String loc = msg.substring("stylesheet: ".length(),  pos);
			String pwd = null;
			try {
				pwd = new File(".").getCanonicalPath();
			} catch (IOException e1) {
				log.warn("Error handling transformer error", e1);
				return false;
			}
			if (loc.startsWith(pwd)) {
				loc = loc.substring(pwd.length() +1, loc.length());
				String type = null;
				if (loc.endsWith(".page")) {
					if (loc.startsWith(ServletRunner.htmlBase() + "/")) {
						loc = loc.substring(ServletRunner.htmlBase().length() + 1);
					}
					type = "page";
				} else if (loc.endsWith(".xsl")) {
					type = "xsl";
				}
				//Location: [domain-editor/templates.page/-  domain-editor/templates.page/];
				//[Line#: 23; Column#: 24]
				String line = null;
				String tmsg = e.getMessageAndLocation();
				pos = tmsg.indexOf("Line#: ");
				if (pos > -1) {
					int pos2 = tmsg.indexOf(";", pos);
					line = tmsg.substring("Line#: ".length() + pos, pos2);
				}
				if (type != null) {

					log.warn("redirecting to fix xsl error prompt, because of: ", e);
					HttpSession sess = this.request.getSession(true);
					sess.setAttribute("xslerr_message", e.getMessageAndLocation());
					sess.setAttribute("xslerr_type", type);
					sess.setAttribute("xslerr_location", loc);
					if (line != null) {
						sess.setAttribute("xslerr_line", line);
					}
					throw new RedirectException("/admin/dev/index.page?op=promptFixXSLError");
				}
			}
		} 
		return false;
	}

	/**
	 * For PERM_INVOKE users, clears the recorded XML list unless the request is under /admin/dev,
	 * where only service.page clears it. A session that is no longer valid is ignored.
	 */
	private void wipeXML() {

		if (
				Security.getCurrentUser().hasPermission(WebDevelopmentService.PERM_INVOKE)) {
			if (request.getRequestURI() == null || !request.getRequestURI().contains("/admin/dev") ||
					request.getRequestURI().contains("admin/dev/service.page")) {
				try {
					HttpSession session = request.getSession(true);
					session.removeAttribute("pagexml");
				} catch (IllegalStateException e) {

				}
			}
		}
	}

	public static boolean canRecordXML() {
		return Security.getCurrentUser().hasPermission(WebDevelopmentService.PERM_INVOKE);
	}


	/**
	 * Always prints the XML to standard output, but stores it only for users with PERM_INVOKE. In
	 * the name, newlines are removed, double spaces are deleted until none remain (three spaces
	 * leave one) and angle brackets become square brackets. Text longer than 20000 characters is
	 * cut at the first newline at or after that point, or at 20000, and "..." is appended.
	 * Requests for service.page are not stored.
	 */
	public static void recordXML(String url, String name, String xmlText) {
		System.out.println(xmlText);
		final String xml = new String(xmlText);
		if (canRecordXML()) {
			name = name.replaceAll("\n", "");
			while (name.contains("  ")) {
				name = name.replace("  ", "");
			}

			name = name.replaceAll("<", "[");
			name = name.replaceAll(">", "]");
			if (xml.length() > 20000) {
				int cut = xml.indexOf("\n", 20000);
				if (cut == -1) {
					cut = 20000;
				}
				xmlText = xml.substring(0, cut) + "...";
			}

			HttpServletRequest request = RequestHandlerThread.getRequest();

			if (request.getRequestURI() != null && !request.getRequestURI().contains("admin/dev/service.page")) {
				try {
					HttpSession session = request.getSession(true);
					@SuppressWarnings("unchecked")
					List<XMLChunk> chunks = (List<XMLChunk>) session.getAttribute("pagexml");
					if (chunks == null) {
						chunks = new ArrayList<XMLChunk>();
						session.setAttribute("pagexml", chunks);
					}
					chunks.add(new XMLChunk(url, name, xmlText));

				} catch (IllegalStateException e) {

				}

			}
		}
	}

	/**
	 * For each DOM tag processor in registration order, it repeatedly takes the first element with
	 * that tag under htmlElem. It brackets the element with comments holding its original markup
	 * and a timestamp id, lets the processor rewrite it, then processes the parent again for tags
	 * the output introduced. postProcess must remove or replace the element, or the next search
	 * finds it again.
	 */
	public void postProcessHTML(Element htmlElem, Map<String, Object> templateParams, XSL source, String inputXML) throws Throwable {
		final Document htmlDoc = htmlElem.getOwnerDocument();
		for (DOMTagProcessor curr : this.tagProcessors) {
			NodeList nl = htmlElem.getElementsByTagName(curr.getTag());
			tags: while (nl != null && nl.getLength() > 0) {
				final Element toPP = (Element)nl.item(0);
				final Element ppParent = (Element) toPP.getParentNode();
				try {
					String was = XMLUtil.elementToString(toPP);

					ppParent.insertBefore(htmlDoc.createTextNode("\n"), toPP);
					String ppid = "" + System.currentTimeMillis();
					ppParent.insertBefore(htmlDoc.createComment("Start post process: " + ppid + " \n" + was), toPP);
					ppParent.insertBefore(htmlDoc.createTextNode("\n"), toPP);

					// The following sibling is captured before postProcess, so the End marker
					// stays after the element's place even when the element is replaced; a null
					// sibling makes insertBefore append.
					Node next = toPP.getNextSibling();
					ppParent.insertBefore(htmlDoc.createTextNode("\n"), next);
					ppParent.insertBefore(htmlDoc.createComment("End post process: " + ppid), next);
					ppParent.insertBefore(htmlDoc.createTextNode("\n"), next);

					curr.postProcess(toPP, source, templateParams, inputXML);
					postProcessHTML(ppParent, templateParams, source, inputXML);
				} catch (SecurityException e) {
					String msg = "Error processing:\n" + XMLUtil.escape(XMLUtil.elementToString(toPP))  + "\nwithin: " + source.getSourceKey();
					log.warn(msg, e);
					throw e;
				} catch (RedirectException e) {
					throw e;
				} catch (Throwable e) {
					// look for <on> setups.
					NodeList ons = toPP.getElementsByTagName("on");
					for (int i = 0; i < ons.getLength(); i++) {
						Element currOn = (Element) ons.item(i);
						String eVal = currOn.getAttribute("exception");
						if (eVal != null) {
							if (eVal.equals(e.getClass().getName()) || eVal.equals(e.getClass().getSimpleName())) {
								String eOP = currOn.getAttribute("op");
								if (eOP != null) {

									String xml = "<" + eOP + " cause=\"" + e.getClass().getName() + "\"><![CDATA[\n" + 
											StackUtil.getStackTrace(e, 10) + "\n" + 
											"]]></" + eOP + ">\n";

									Element d = htmlDoc.createElement("div");
									source.transform(new DOMSource(XMLUtil.loadDocument(xml).getDocumentElement()), null, new DOMResult(d));


									ppParent.replaceChild(d, toPP);
									continue tags;
								} else {
									log.warn("Expected op attribute for on handler for exception: " + e.getClass().getName() + " in <" + curr.getTag() + ">");
								}
							}
						} else {
							log.warn("Expected exception attribute for on handler in <" + curr.getTag() + ">");
						}
					}
					String msg = "Error processing:\n" + XMLUtil.escape(XMLUtil.elementToString(toPP))  + "\nwithin: " + source.getSourceKey();
					log.warn(msg, e);
					throw new WebException(msg, e);
				}
				nl = htmlElem.getElementsByTagName(curr.getTag());
			}
		}
	}

	/**
	 * Builds the same kind of input document handle gives the site template: the root is named by
	 * "op" (default "index") and carries the request environment.
	 */
	public static Document getXML(HttpServletRequest request,
			HttpServletResponse response, QueryParams params) throws Exception {
		Document doc = new DocumentImpl();
		Element e = doc.createElement(params.getString("op", "index"));
		doc.appendChild(e);
		addEnv(doc, e, request, response, params);
		return doc;
	}

	/**
	 * Uses the request, response and parameters of the current request thread.
	 */
	public static void addEnv(Document doc) {
		addEnv(doc, doc.getDocumentElement(), RequestHandlerThread.getRequest(), RequestHandlerThread.getResponse(),
				RequestHandlerThread.getParams());
	}

	/**
	 * Sets a "uri" attribute, writes the parameters, then adds session attributes under <session>,
	 * sorted by their upper-cased names. Two names differing only in case collide, and the one
	 * enumerated later wins. PersistentObject values are serialized with their class name, falling
	 * back to toString on error. Empty arrays, maps and collections are skipped, and other values
	 * become text. An invalid session stops the session part silently.
	 */
	public static void addEnv(Document doc, Element e,
			HttpServletRequest request, HttpServletResponse response,
			QueryParams params) {
		e.setAttribute("uri", request.getRequestURI());
		params.toElement(doc, e);
		try {

			Map<String, String> orderedAttributes = new TreeMap<String, String>();
			HttpSession sess = request.getSession(true);
			if (sess != null) {
				Enumeration<String> en = sess.getAttributeNames();
				while (en.hasMoreElements()) {
					String name = en.nextElement();
					orderedAttributes.put(name.toUpperCase(), name);
				}
			}
			if (!orderedAttributes.isEmpty()) {
				Element ss = doc.createElement("session");
				e.appendChild(ss);
				for (String upName : orderedAttributes.keySet()) {
					String sessName = orderedAttributes.get(upName);
					Element h = doc.createElement(sessName);

					Object attr = sess.getAttribute(sessName);
					if (attr instanceof PersistentObject) {
						h.setAttribute("type", attr.getClass().getName());
						try {
							new ClassTransformer(attr).to(doc, h);
						} catch (TransformerError e1) {
							log.warn("Error transforming session object: " + sessName + "=" + attr.getClass().getName(), e1);
							h.setTextContent(attr + ""); 
						}
						ss.appendChild(h);
					} else if (attr.getClass().isArray() && Array.getLength(attr) == 0) {
						// ignore
					} else if (attr instanceof Map && ((Map)attr).size() == 0) {
						//ignore
					} else if (attr instanceof Collection && ((Collection)attr).size() == 0) {
						//ignore
					} else {
						h.setTextContent(attr + "");
						ss.appendChild(h);
					}
				}
			}
		} catch (IllegalStateException ee) {
			// ignore
		}

	}

	/**
	 * Strings are returned as is; any other object is serialized with ClassTransformer.
	 */
	protected String marshallToXML(Object result) throws IOException, TransformerException {
		if (result instanceof String) {
			return result + "";
		} else {
			return new ClassTransformer(result).toString(true);
		}
	}

	/**
	 * Passes the stylesheet through ExtensionStylesheetModifier before building the XSL from the
	 * modified source and its URL.
	 */
	protected XSL getXSL(URL xslURL) throws Exception {

		if (xslURL == null) {
			File newFile = onAbsentXSL(xslURL.getFile());
			if (newFile != null) {
				xslURL = newFile.toURL();
			}
		}

		if (xslURL == null) {
			throw new FileNotFoundException("Could not find as file or resource: " + xslURL);
		}


		log.debug("Using xsl: " + xslURL);

		Source src = new ExtensionStylesheetModifier(xslURL).modify();

		return new XSL(src, xslURL);
	}

	/**
	 * Hook for supplying a stylesheet file when none was found; this class supplies none.
	 */
	protected File onAbsentXSL(String baseName) {
		return null;
	}

	/**
	 * Resolves an include first relative to base as a resource. Otherwise "lib/" hrefs map into
	 * "lib/xsl/", so "lib/forms.xsl" becomes "lib/xsl/forms.xsl". Failing those the href is tried
	 * as a resource itself, and finally it is used as a plain system id, with a warning carrying a
	 * stack trace.
	 */
	public StreamSource resolve(String href, String base) {

		if (base != null) {
			// consider as included in html.
			String resName = base + "/" + href;
			ResourceEntry info = ResourceManager.getResourceEntry(resName);
			if (info != null)  {
				log.info("Including: " + href + " as " + info.getLocation());
				return new StreamSource(info.getStream());
			}


		}
		if (href.startsWith("lib/")) {
			String libHref = href.substring(4);
			String resName = "lib/xsl/" + libHref;
			ResourceEntry info = ResourceManager.getResourceEntry(resName);
			if (info != null)  {
				log.info("Including: " + href + " as " + info.getLocation());
				return new StreamSource(info.getStream());
			}
		}
		ResourceEntry info = ResourceManager.getResourceEntry(href);
		if (info != null)  {
			log.info("Including: " + href + " as " + info.getLocation());
			return new StreamSource(info.getStream());
		} else {
			log.warn("could not resolve include: " + href + " including as relative: " + base, new RuntimeException("Create libs? yep... site wide maint with xsl parsing... eventually."));
			return new StreamSource(href);
		}
	}

	/**
	 * Claims file names by their ".page" suffix only.
	 */
	public static boolean handlesFile(String name) {
		return name.endsWith(".page");
	}

}
