/*
 * Builds documentation for each UI package, meaning each subdirectory of html/_lib under the
 * working directory. For each package it runs JsDoc Toolkit when the tree holds JavaScript,
 * renders every .css and .js file to highlighted HTML under _dynamic with source-highlight, then
 * refreshes or creates the UIPackage record and saves it. It then transforms package.xml through
 * package.xsl into package.html, and through component.xsl into a component.html inside each
 * component subdirectory. onBuildPackage loads both stylesheets first; a missing stylesheet skips
 * that output. A failing package is logged and skipped, and one source-highlight failure turns
 * highlighting off for the rest of the run.
 */
package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.packager.PackagerHandlerImpl;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UIPackagePacker extends PackagerHandlerImpl
{

	private static final Logger log = LogManager.declareLogger();

	/**
	 * The default section name for resources with no section name.
	 */
	private static final String SECTION_ROOT = "_root";

	/**
	 * Section objects encapsulate a section name, and a list of resources by
	 * name.
	 * 
	 */
	public class Section
	{

		private final String name;
		/**
		 * Keys are upper-cased and kept sorted, so getResources yields elements in
		 * case-insensitive name order, and a name that differs only in case replaces the earlier
		 * entry.
		 */
		private final Map<String, Element> resourceByName = new TreeMap<String, Element>();

		public Section(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public void addResource(String resName, Element resourceE)
		{
			this.resourceByName.put(resName.toUpperCase(), resourceE);
		}

		public Collection<Element> getResources()
		{
			// This is the map's live values view, so resources added later also show up in it.
			return this.resourceByName.values();
		}

	}

	/**
	 * Stays null until the first jsdocInit call, which sets it even when neither candidate exists
	 * so that the lookup and its warning happen only once.
	 */
	private File toolkitDir;

	private File templatesDir;

	/**
	 * Centralized xsl object.
	 */
	private XSL packageXSL = null;

	/**
	 * A flag which is set when source-highlight fails. If it fails once, we
	 * shouldn't try to call it again.
	 */
	private boolean sourceHighlightFailed = false;

	/**
	 * Centralized xsl object.
	 */
	private XSL componentXSL = null;

	public UIPackagePacker(Packager pkgr)
	{
		super(pkgr);
	}

	@Override
	public void onBuildPackage(ArgumentContext ctx) throws Throwable
	{
		log.info(this.getClass().getName() + ": Running");

		String resName = "var/templates/uidoc/package.xsl";
		URL packageXSLURL = ResourceManager.getResource(resName);
		if (packageXSLURL == null)
			log.warn("Could not find the index xsl template: " + resName
					+ ".  Won't generate index.html for package.");
		else
			this.packageXSL = XSL.getXSL(packageXSLURL);

		resName = "var/templates/uidoc/component.xsl";
		URL componentXSLURL = ResourceManager.getResource(resName);
		if (componentXSLURL == null)
			log.warn("Could not find the index xsl template: " + resName
					+ ".  Won't generate index.html for package.");
		else
			this.componentXSL = XSL.getXSL(componentXSLURL);

		// Relative path, resolved against the process working directory.
		File libDir = new File("html/_lib");

		List<File> toProcess = new ArrayList<File>();
		if (libDir.exists())
		{
			File[] libDirContents = libDir.listFiles();
			for (File curr : libDirContents)
			{
				// Only subdirectories count as packages; plain files in _lib are ignored.
				if (!curr.isDirectory()) continue;
				toProcess.add(curr);
			}
		}

		if (!toProcess.isEmpty())
		{
			for (File curr : toProcess)
				processPackage(curr);

			log.info(this.getClass().getName() + ": Finished");
		}
		else log.info(this.getClass().getName()
				+ ": No JavaScript libraries were found.");

	}

	private void processPackage(File curr)
	{
		if (curr.getAbsolutePath().contains("web")) log.debug("break");
		try
		{
			// JsDoc runs first, so the highlighting walk that follows also covers the freshly
			// written _dynamic/jsdoc tree.
			if (containsJSFile(curr)) jsdocProcess(curr);
			prettifyRecursively(curr);

			// The package is looked up by directory name: an existing one is refreshed, otherwise
			// one is created from the directory, and it is saved in both cases.
			UIPackage pkg = UIPackageManager.get(curr.getName());

			if (pkg != null) pkg.refresh();
			else pkg = UIPackageManager.create(curr);
			pkg.save();

			createPackageHTML(curr);
		}
		catch (Exception e)
		{
			// Catching per package keeps one broken package from stopping the remaining ones.
			log.error("Error processing package: " + curr.getAbsolutePath()
					+ ".  Skipping.", e);
		}
	}

	private void prettifyRecursively(File currDir)
	{
		prettifyRecursively(currDir, currDir);
	}

	private void prettifyRecursively(File currDir, File baseDir)
	{
		// Files of a directory are handled before its subdirectories, while baseDir stays the
		// package root so every relative name is computed against it.
		for (File currFile : currDir.listFiles())
		{
			if (!currFile.isFile()) continue;
			prettify(currFile, baseDir);
		}
		for (File currFile : currDir.listFiles())
		{
			if (!currFile.isDirectory()) continue;
			prettifyRecursively(currFile, baseDir);
		}
	}

	private boolean prettify(File curr, File baseDir)
	{
		// Once a run has failed, every later call returns false without starting the tool.
		if (sourceHighlightFailed) return false;
		if (!curr.isFile()) return false;

		String upName = curr.getName().toUpperCase();
		if (!upName.endsWith(".CSS") && !upName.endsWith(".JS")) return false;
		// With baseDir /a/pkg and file /a/pkg/css/x.css, relName is css/x.css, so the output goes
		// to /a/pkg/_dynamic/css/x.css.html.
		String relName = curr.getAbsolutePath().substring(
				baseDir.getAbsolutePath().length() + 1);

		String prettyName = "_dynamic/" + relName + ".html";
		File prettyFile = new File(baseDir, prettyName);

		if (!prettyFile.getParentFile().exists())
			prettyFile.getParentFile().mkdirs();

		String[] cmd = new String[] { //
		"source-highlight", //
				"-i",
				curr.getAbsolutePath(), //
				"-o", prettyFile.getAbsolutePath(), //
		};

		// Any exception sets the failure flag; the return value still reports whether an output
		// file exists, which may be left from an earlier build.
		try
		{
			(new SimpleRunner(cmd)).setVerbose().runAssert();
		}
		catch (Exception e)
		{
			log.warn("Error running: " + TextUtil.arrayToString(cmd), e);
			this.sourceHighlightFailed = true;
		}

		return prettyFile.exists();
	}

	private void jsdocProcess(File curr)
	{
		// Without a toolkit directory, JsDoc is skipped and the caller carries on with
		// highlighting.
		if (!jsdocInit()) return;
		File fileOutDir = new File(curr, "_dynamic/jsdoc");
		// Old output is removed first so docs for deleted scripts do not linger.
		if (fileOutDir.exists()) IOUtil.deleteDir(fileOutDir);
		fileOutDir.mkdirs();

		log.info("Creating JSDoc for: " + curr.getName());

		List<String> cmd = new ArrayList<String>();
		String sep = ":";
		// The classpath separator follows the platform: ";" when the file separator is a
		// backslash, ":" otherwise.
		if (System.getProperty("file.separator").equals("\\")) sep = ";";
		// jsrun.jar and app/run.js are relative to toolkitDir, because the process runs there; the
		// other jars are made absolute from the current directory for the same reason.
		String cp = //
		"jsrun.jar"//
				+ sep
				+ new File("lib/java/pelvirex-xml.jar").getAbsolutePath()//
				+ sep
				+ new File("lib/java/log4j.jar").getAbsolutePath();// 
		cmd.add("java");
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add("JsRun");
		cmd.add("app/run.js");
		cmd.add("-t=" + new File(this.toolkitDir, "templates/jsdoc")
				.getAbsolutePath());
		cmd.add("-d=" + fileOutDir.getAbsolutePath());

		// Every script path found becomes a trailing argument to the JsDoc run.
		findJavascriptTo(curr, cmd);

		// Unlike highlighting, a JsDoc failure is only logged and does not disable later packages'
		// JsDoc runs.
		try
		{
			(new SimpleRunner(cmd)).setWorkingDir(this.toolkitDir).setVerbose()
					.run();
		}
		catch (Exception e)
		{
			log.warn("Error running: " + TextUtil.listToString(cmd, " "), e);
		}
	}

	private void findJavascriptTo(File currDir, List<String> toNames)
	{
		for (File curr : currDir.listFiles())
		{
			if (!curr.isFile()) continue;
			if (!curr.getName().toUpperCase().endsWith(".JS")) continue;
			toNames.add(curr.getAbsolutePath());
		}
		for (File curr : currDir.listFiles())
		{
			if (!curr.isDirectory()) continue;
			// Directories named EXAMPLE, in any case, are not searched, though scripts directly in
			// currDir are always taken.
			if (curr.getName().toUpperCase().equals("EXAMPLE")) continue;
			findJavascriptTo(curr, toNames);
		}
	}

	/**
	 * Finds JsDoc Toolkit in var/applications/jsdoc-toolkit, else where Debian's jsdoc-toolkit
	 * package puts it. Without it, JsDoc is skipped (warned once) and the rest goes on.
	 */
	private boolean jsdocInit()
	{
		if (this.toolkitDir == null)
		{
			this.toolkitDir = new File("var/applications/jsdoc-toolkit");
			if (!this.toolkitDir.exists())
				this.toolkitDir = new File("/usr/share/jsdoc-toolkit");
			if (!this.toolkitDir.exists())
				log.warn("No JsDoc Toolkit in var/applications/jsdoc-toolkit or "
						+ this.toolkitDir + ": packages are documented without JsDoc.");
		}
		return this.toolkitDir.exists();
	}

	/**
	 * Depth-first search that stops at the first .js file found; unlike findJavascriptTo, it also
	 * looks inside EXAMPLE directories.
	 */
	private boolean containsJSFile(File forDir)
	{
		File[] contents = forDir.listFiles();
		for (File curr : contents)
		{
			if (curr.isDirectory())
			{
				if (containsJSFile(curr)) return true;
				continue;
			}
			if (curr.getName().toUpperCase().endsWith(".JS")) return true;
		}

		return false;
	}

	private void createPackageHTML(File pkgDir) throws IOException,
			TransformerException
	{
		if (this.packageXSL == null) return;
		File packageDescriptor = new File(pkgDir, "package.xml");
		OutputStream htmlOut = null;
		try
		{
			// The descriptor is parsed once and the same document feeds the package page and every
			// component page.
			Document xmlDoc = XMLUtil.loadDocument(packageDescriptor);
			File indexFile = new File(pkgDir, "package.html");
			htmlOut = new FileOutputStream(indexFile);

			Map<String, Object> params = new HashMap<String, Object>();

			this.packageXSL.transform(new DOMSource(xmlDoc), params,
					new StreamResult(htmlOut));
			log.info("Created: " + indexFile.getAbsolutePath());

			// create component files
			for (File curr : pkgDir.listFiles())
			{

				if (!curr.isDirectory()) continue;
				// TODO: An application that only has a Components directory
				// won't delete old components which no longer exist.
				if (curr.getName().startsWith("_")) continue;
				// Directories starting with "_" (such as _dynamic) or "." are not components;
				// every other subdirectory gets a component.html of its own.
				if (curr.getName().startsWith(".")) continue;
				File compOutFile = new File(curr, "component.html");
				createComponentHTML(xmlDoc, curr.getName(), compOutFile);
			}

		}
		catch (Exception e)
		{
			// Errors from loading, the package transform or any component transform are logged and
			// swallowed, so the build continues.
			log.warn("Ignoring error parsing: "
					+ packageDescriptor.getAbsolutePath(), e);
		}
		finally
		{
			// htmlOut is still null when loading the descriptor failed before the output file was
			// opened.
			if (htmlOut != null)
			{
				htmlOut.flush();
				htmlOut.close();
			}
		}

	}

	private void createComponentHTML(Document doc, String componentName,
			File toFile) throws IOException, TransformerException
	{
		if (this.componentXSL == null) return;

		OutputStream htmlOut = new FileOutputStream(toFile);

		Map<String, Object> params = new HashMap<String, Object>();
		// The component name is passed to the stylesheet as the "component" parameter, so the
		// stylesheet can pick that component out of the shared package document.
		params.put("component", componentName);

		try
		{
			this.componentXSL.transform(new DOMSource(doc), params,
					new StreamResult(htmlOut));
			log.info("Created: " + toFile.getAbsolutePath());
		}
		finally
		{
			// The stream is flushed and closed even when the transform throws, and the exception
			// then propagates to createPackageHTML.
			htmlOut.flush();
			htmlOut.close();
		}

	}

	/**
	 * Runs a build from the current working directory with a new Packager and an empty argument
	 * context, printing any failure.
	 */
	public static void main(String[] args)
	{
		try
		{
			Packager pkgr = new Packager();
			ArgumentContext ctx = new ArgumentContext();
			(new UIPackagePacker(pkgr)).onBuildPackage(ctx);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the body content of the component's summary.html, or an empty
	 * string if there is no summary.
	 * 
	 * @throws ParseException
	 * @throws IOException
	 */
	public static final String getComponentSummary(String pkgName,
			String componentName) throws ParseException, IOException
	{
		URL res = ResourceManager.getResource("html/_lib/" + pkgName + "/"
				+ componentName + "/summary.html");
		// No summary file yields an empty string, not an error.
		if (res == null) return "";
		ParseContext ctx = new ParseContext(res);
		// Without a "<body" marker the whole file text is returned; otherwise parsing moves past
		// the tag's closing ">" and returns the text up to "</body".
		if (!ctx.ifCanThenRepositionToAfter("<body")) return ctx.toParse;// no body, return it all
		ctx.ifCanThenRepositionToAfter(">");
		return ctx.parseUntil("</body");
	}

}
