/*
 * Routes each servlet request to the first registered path handler that accepts its path, after
 * enforcing any pending setup redirect. A static block loads the registered handler classes once
 * and orders them by position annotation. It picks the last one as the default and instantiates
 * the registered setup checkers. beforeRun decodes and normalizes the path, runs the setup check
 * and picks a handler. doRun records the external URL if needed, applies access files along the
 * path and delegates output to that handler.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.web.path.BeAccess;
import ca.pelvirex.web.path.PathHandler;
import ca.pelvirex.web.path.page.PagePathHandler;
import ca.pelvirex.web.servlet.HandlerServlet;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.SecureHandler;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class WebServiceRequestHandler extends SecureHandler {

	private static final Logger log = Logger
			.getLogger(WebServiceRequestHandler.class);

	/**
	 * Positions iterate in ascending order, so handlers with lower positions are offered a path
	 * first.
	 */
	private static Map<Integer, List<Class<?>>> handlerClassesByPosition = new TreeMap<Integer, List<Class<?>>>();

	/**
	 * Replaced in the static block by the last class registered at the highest position.
	 */
	private static Class<?> defaultClass = PagePathHandler.class;

	private final List<PathHandler> handlers;
	{
		// Runs before the constructor body, giving each request handler its own handler objects in
		// position order.
		handlers = instantiateHandlers();
	}

	private PathHandler defaultHandler;

	/**
	 * Per-request state chosen in beforeRun and used by doRun.
	 */
	private PathHandler handler;

	private String fileName;

	/**
	 * Static, so while one checker is active its redirect applies to requests on every handler
	 * instance; null when no checker is enforcing.
	 */
	private static InitializationChecker initializer;

	private static List<InitializationChecker> initializers;

	static {
		List<ResourceValue> handlerVals = ResourceValue.loadRegisteredValues(PathHandler.class);
		if (handlerVals.isEmpty())
			throw new RuntimeException("no path handlers found.  "
					+ "Ensure jars specifying path handlers "
					+ "(pelvirex-web.jar, etc) are on classpath.");
		for (ResourceValue v : handlerVals) {
			try {
				Class<?> hc = v.getValueAsClass();
				// Classes without a Position annotation sort at 50, so one annotated 10 is tried
				// before them and one annotated 90 after.
				int position = 50;
				if (hc.isAnnotationPresent(Position.class))
					position = hc.getAnnotation(Position.class).value();
				List<Class<?>> classes = handlerClassesByPosition.get(position);
				if (classes == null) {
					classes = new ArrayList<Class<?>>();
					handlerClassesByPosition.put(position, classes);
				}
				classes.add(hc);
			} catch (IOException e) {
				log.error("Error getting handler class: " + v.value + " : "
						+ e.getMessage(), e);
			}
		}
		if (handlerClassesByPosition.isEmpty())
			throw new RuntimeException("No registered path handler classes.  "
					+ "Ensure jars specifying path handlers "
					+ "(pelvirex-web.jar, etc) are on classpath.");

		List<Integer> keys = new ArrayList<Integer>(
				handlerClassesByPosition.keySet());
		// Keys are ascending, so this is the highest position; the class added last there becomes
		// the default.
		Integer lastPos = keys.get(keys.size() - 1);
		List<Class<?>> lastClasses = handlerClassesByPosition.get(lastPos);
		defaultClass = lastClasses.get(lastClasses.size() - 1);
		String msg = "";
		for (Integer position : handlerClassesByPosition.keySet())
			for (Class<?> hc : handlerClassesByPosition.get(position))
				msg += "\n\t" + hc.getName() + " (" + position + ")";
		msg += " default";
		log.info("Using path handler classes:" + msg);

		initializers = new ArrayList<InitializationChecker>();
		// Checkers are instantiated once here and kept in registration order for every request.
		List<?> regdInitializers = ResourceValue.instantiateValues(InitializationChecker.class);
		for(Object curr : regdInitializers)
			initializers.add((InitializationChecker)curr);
	}

	public WebServiceRequestHandler(HandlerServlet servlet) {
		super(servlet);
		try {
			defaultHandler = (PathHandler) ReflectionCache.getCache(
					defaultClass).construct(true);
		} catch (InstantiationException e) {
			throw new RuntimeException("Error instantiating default handler", e);
		}
		// The XSL resolver is set again on every construction.
		XSL.setURIResolver(new WebResolver());
	}

	private List<PathHandler> instantiateHandlers() {
		List<PathHandler> handlers = new ArrayList<PathHandler>();
		for (Integer position : handlerClassesByPosition.keySet())
			for (Class<?> hc : handlerClassesByPosition.get(position))
				try {
					handlers.add((PathHandler) ReflectionCache.getCache(hc)
							.construct(true));
				} catch (Exception e) {
					log.warn("Error instantiating handler class: "
							+ hc.getName() + ".  Will be unavailable.", e);
				}
		if (handlers.isEmpty())
			throw new RuntimeException("No registered path handler classes.  "
					+ "Ensure jars specifying path handlers "
					+ "(pelvirex-web.jar, etc) are on classpath.");
		return handlers;
	}

	public static boolean isInitializing() {
		return initializer != null;
	}

	@Override
	protected boolean beforeRun(RequestHandlerThread thread)
			throws WebException, FileNotFoundException {
		if (!super.beforeRun(thread))
			return false;
		fileName = request.getRequestURI();

		try {
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			log.warn("Unsupported encoding when decoding fileName: " + fileName
					+ ".  Not decoding.", e1);
		}

		// The setup check sees the decoded path before normalization and may throw a redirect that
		// ends the request.
		checkInitialized(fileName);
		// clean up incoming data

		while (fileName != null && fileName.endsWith("/"))
			fileName = fileName.substring(0, fileName.length() - 1);
		// For example, "//a//b/;jsessionid=x/" loses its trailing slash and becomes
		// "//a//b/?jsessionid=x". It is then cut to "//a//b/", loses one leading slash to
		// "/a//b/", and collapses to "/a/b/". The slash before ";" survives because trailing
		// slashes were stripped first.
		fileName = fileName.replaceAll("/;", "/?");
		if (fileName.contains("?"))
			fileName = fileName.substring(0, fileName.indexOf("?"));
		if (fileName.length() == 0)
			fileName = "/";
		while (fileName.startsWith("//"))
			fileName = fileName.substring(1);
		
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;
		if (fileName.contains("//")) {
			// One replace pass turns "///" into "//", so the loop repeats until no double slash
			// remains.
			while (fileName.contains("//"))
				fileName = fileName.replace("//", "/");
		}
		handler = null;
		// check which handler can handle the filename
		Iterator<PathHandler> i = handlers.iterator();
		PathHandler curr;
		// The first handler whose canHandle returns true wins; an IOException from one handler is
		// printed and the next handler is tried.
		while (i.hasNext()) {
			curr = i.next();
			try {
				if (curr.canHandle(fileName)) {
					handler = curr;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// When no handler accepts the path, the request fails as not found.
		if (handler == null) {
			throw new FileNotFoundException(fileName);
		}
		return true;
	}

	@Override
	protected Object doRun() throws Exception {
		if (!WebService.externalURLWasVerified()) {
			URL reqURL = new URL(RequestHandlerThread.getURL(), "/");
			WebService.setExternalURL(reqURL);
		}
		if (handler == null)
			throw new FileNotFoundException(fileName);

		// Access files along the path are read before the handler writes any output.
		parseAccess(fileName);

		if (log.isDebugEnabled() && request != null)
			log.debug("Handling request to: " + request.getRequestURI()
					+ " with: " + handler.getClass().getName());
		return handler.handle(getOutputStream(), request, response, params);
	}

	/**
	 * First settles the active checker: once it is initialized, it is cleared and removed from the
	 * list if it no longer wants testing. While it is still pending, paths outside its allowance
	 * are redirected. With no active checker, the first uninitialized checker that has a URI
	 * becomes active and triggers a redirect.
	 */
	private void checkInitialized(String fileName) throws RedirectException {
		if (initializer != null) {
			if (initializer.isInitialized()) {
				if (!initializer.continueTesting())
					initializers.remove(initializer);
				initializer = null;
			} else {
				String uri = initializer.getInitializationURI();
				// A path containing the URI or approved by the checker passes untouched, and the
				// checker stays active.
				if (uri != null && (fileName.contains(uri) || initializer.isAllowed(fileName)))
					;
				else {
					// A pending checker with a null URI is logged and the request proceeds.
					if (uri != null)
						throw new RedirectException(uri);
					else
						log.warn("Uninitialized initializer returned null uri, "
								+ "ignoring: "
								+ initializer.getClass().getName());
				}
			}
		}
		if (initializer == null) {
			// Checkers returning a null URI are skipped and logged again on every request that
			// reaches this loop.
			List<InitializationChecker> toCheck = new ArrayList<InitializationChecker>(
					initializers);
			for (InitializationChecker curr : toCheck) {
				if (!curr.isInitialized()) {
					String uri = curr.getInitializationURI();
					if (uri == null) {
						log.warn("Uninitialized initializer returned null uri, "
								+ "ignoring: " + curr.getClass().getName());
						continue;
					}
					initializer = curr;
					throw new RedirectException(uri);
				}
			}
		}
	}

	private void parseAccess(String extPath) {
		File base = ServletRunner.htmlBaseFile();
		File dir = new File(base, extPath);
		// A path naming a file, or whose last segment contains a dot, is read from its parent
		// directory, e.g. "/docs/page.html" starts at base/docs; a nonexistent directory reads no
		// access files.
		if ((dir.exists() && !dir.isDirectory()) || dir.getName().contains("."))
			dir = dir.getParentFile();
		if (!dir.exists())
			return;
		parseAccess(dir, base);
	}

	/**
	 * Walks upward from the directory, building a BeAccess for each ".beaccess" file found, and
	 * stops on reaching the base, whose own file is never read.
	 */
	private void parseAccess(File dir, File base) {
		String curr = dir.getAbsolutePath();
		if (curr.equals(base.getAbsolutePath()))
			return;
		File beaccess = new File(dir, ".beaccess");
		if (beaccess.exists())
			try {
				new BeAccess(beaccess);
			} catch (IOException e) {
				log.warn("Error parsing: " + beaccess.getAbsolutePath(), e);
			}
		parseAccess(dir.getParentFile(), base);
	}

}
