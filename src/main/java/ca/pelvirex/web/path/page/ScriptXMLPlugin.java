/*
 * Adds a scripts element listing JavaScript sources to a page's XML, and can merge those sources
 * into one cached file. augment derives the page's .js path from the page-path parameter and
 * collects its theme items, or the .js file itself, plus the scripts registered on the render
 * context. Unless the session is in slow mode or the user holds the development invoke permission,
 * it passes the list to process. process expands each name through ThemeManager and concatenates
 * more than one resulting resource into a file under /js/dyn named by a hash of the sorted names.
 * It can minify that file with Closure Compiler or YUI Compressor, and returns the script list to
 * emit.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.cache.CacheDirectoryManager;
import ca.pelvirex.web.dev.WebDevelopmentService;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.web.theme.ThemeManager;

import com.google.javascript.jscomp.ClosureCodingConvention;
import com.google.javascript.jscomp.CommandLineRunner;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.JSSourceFile;
import com.google.javascript.jscomp.Result;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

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

public class ScriptXMLPlugin implements PageXMLPlugin {
	/**
	 * Runs the Closure Compiler command-line runner on one input file at advanced optimization,
	 * writing the result to the combined file.
	 */
	public static class CustomClosureCompiler extends CommandLineRunner {
		public CustomClosureCompiler(File unopt, File combinedFile) {
			super(getArgs(unopt, combinedFile));
		}

		/**
		 * Arguments for the runner: the input file, ADVANCED_OPTIMIZATIONS, and the output file,
		 * each path made absolute.
		 */
		private static String[] getArgs(File unopt, File combinedFile) {
			return new String[] {
					"--js", unopt.getAbsolutePath(), 
					"--compilation_level", "ADVANCED_OPTIMIZATIONS",
					"--js_output_file", combinedFile.getAbsolutePath()
			};
		}
	}

	private static final Logger log = Logger.getLogger(ScriptXMLPlugin.class);
	/**
	 * Off by default; when on it takes precedence over the YUI option in process.
	 */
	private static final BooleanConfigurationEntry CFG_JS_GOOGLE_OPTIMIZE = new BooleanConfigurationEntry("jsGoogleOptimize", false, "Run Google Closure Compiler javascript optimizer");
	/**
	 * On by default; used only when the Closure option is off.
	 */
	private static final BooleanConfigurationEntry CFG_JS_YAHOO_OPTIMIZE = new BooleanConfigurationEntry("jsYahooOptimize", true, "Run Yahoo YUICompressor javascript optimizer");

	/**
	 * Combined scripts are written into this directory, and the source URLs of each are registered
	 * with this manager once it is written.
	 */
	private static final CacheDirectoryManager cacheManager = new CacheDirectoryManager(new File(ServletRunner.htmlBase() + "/js/dyn/"));

	/**
	 * Holds the page's script path while augment runs; it is reassigned on every call.
	 */
	private String pagePath;

	@Override
	public void augment(Document doc, Element parent, HttpServletRequest request, QueryParams params,
			RenderContext render) throws TransformerException {
		try {
			this.pagePath = params.getString(PagePathHandler.PARAM_PAGE_PATH);
			// Replaces the last five characters with ".js", so "/a/b.html" becomes "/a/b.js"; a
			// path shorter than five characters throws here and is logged by the catch below.
			this.pagePath = pagePath.substring(0, pagePath.length() - 5) + ".js";

			List<String> scripts = ThemeManager.getItemsFor(pagePath);
			if (scripts.isEmpty()) {
				// With no theme items, the page's own .js file is used if it exists. An absolute
				// path under the html base is cut back to a site-relative URL; otherwise the path
				// is tried relative to that base.
				if (new File(this.pagePath).exists() && this.pagePath.startsWith(ServletRunner.htmlBase())) {
					this.pagePath = this.pagePath.substring(ServletRunner.htmlBase().length());
					scripts.add(pagePath);
				} else if (new File(ServletRunner.htmlBase() + "/" + this.pagePath).exists()) {
					scripts.add(this.pagePath);
				}
			}
			// Nothing is added when neither the page nor the render context has scripts.
			if (scripts.isEmpty() && render.getScripts().isEmpty()) {
				return;
			}

			if (log.isDebugEnabled()) {
				log.debug(
						"Found script for: " + this.pagePath + " as:\n" + TextUtil.listToString(scripts, "\n"));
			}

			// Combining happens only when the session has no slow-mode attribute and the user
			// lacks the development invoke permission, so those cases get the separate, readable
			// sources.
			boolean optimize = RequestHandlerThread.getSession().getAttribute(PagePathHandler.SESSION_SLOW) == null;
			optimize &= !Security.hasPermission(WebDevelopmentService.PERM_INVOKE);

			List<String> toAddScripts = new ArrayList<String>();
			toAddScripts.addAll(scripts);
			toAddScripts.addAll(render.getScripts());
			if (optimize) {
				toAddScripts = process(toAddScripts);
			}
			// Produces <scripts><script type="text/javascript" src="..."/>...</scripts> under the
			// parent, one script element per name, in list order.
			Element scriptsE = doc.createElement("scripts");
			parent.appendChild(scriptsE);

			for (String script : toAddScripts) {
				Element ie = doc.createElement("script");
				scriptsE.appendChild(ie);
				ie.setAttribute("type", "text/javascript");
				ie.setAttribute("src", script);
			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, so the page still renders without its scripts.
			log.warn("Error adding style/script xml", e);
		}
	}

	// Static and synchronized: requests for the same set of sources, on any plugin instance, would
	// otherwise write and delete the same temporary and combined files at once.
	private static synchronized List<String> process(List<String> inScripts) throws IOException {
		List<String> outScripts = new ArrayList<String>();
		List<String> otherScripts = new ArrayList<String>();
		List<String> addedNames = new ArrayList<String>();
		List<String> resNames = new ArrayList<String>();
		// Each input with theme items contributes those items to resNames. Items already collected
		// are removed first, so each resource appears once, in first-seen order. Inputs without
		// items are kept as they are.
		for (String inScript : inScripts) {
			List<String> curr = ThemeManager.getItemsFor(inScript);
			if (!curr.isEmpty()) {
				addedNames.add(inScript);
				curr.removeAll(resNames);
				resNames.addAll(curr);
			} else {
				otherScripts.add(inScript);
			}
		}
		// Only two or more resources are combined; zero or one resource name is returned directly,
		// replacing the input name that produced it.
		if (resNames.size() > 1) {
			// The key joins the sorted, de-duplicated names with "+", e.g. "/js/b.js" and
			// "/js/a.js" give "/js/a.js+/js/b.js". The same set therefore maps to the same file
			// whatever the input order.
			String key = "";
			List<String> sortedNames = new ArrayList<String>(new TreeSet<String>(resNames));
			for (int i = 0; i < sortedNames.size(); i++) {
				String n = sortedNames.get(i);
				key += n;
				if (i + 1 < sortedNames.size()) {
					key += "+";
				}
			}
			int hashCode = key.hashCode();
			// A negative hash is flipped, so a hash of -42 gives "/js/dyn/42.js".
			if (hashCode < 0) {
				hashCode *= -1;
			}
			String scriptName = "/js/dyn/" + hashCode + ".js";
			File combinedFile = new File(ServletRunner.htmlBase() + scriptName);
			// An existing combined file is reused without rebuilding.
			if (!combinedFile.exists()) {
				combinedFile.getParentFile().mkdirs();

				List<URL> resURLs = new ArrayList<URL>();
				for (String n : resNames) {
					// Each name is looked up under the html base first, then as a resource
					// prefixed with "html"; names found by neither are left out.
					URL res = ResourceManager.getResource(ServletRunner.htmlBase() + n);
					if (res == null) {
						res = ResourceManager.getResource("html" + n);
					}
					if (res != null) {
						resURLs.add(res);
					}
				}

				File unoptFile = new File(combinedFile.getParentFile(), combinedFile.getName() + ".unopt");
				File optFile = new File(combinedFile.getParentFile(), combinedFile.getName() + ".opt");
				File currFile = unoptFile;
				OutputStream tout = new BufferedOutputStream(new FileOutputStream(currFile));
				try {
					try {
						for (URL curr : resURLs) {
							// Each resource is preceded by a comment naming its URL. A resource
							// that fails to read is replaced by a console.error call, so the rest
							// still combine.
							tout.write(("\n// " + curr + ":\n").getBytes());
							try {
								IOUtil.copy(curr.openStream(), tout);
							} catch (IOException e) {
								log.warn("Error including resource: " + curr, e);
								tout.write(("if (typeof console!='undefined') console.error('Server side error including resource: " + curr + "');\n").getBytes());
							}
						}
					} finally {
						// The temporary file is closed here before either optimizer reads it.
						tout.flush();
						tout.close();
					}
					if (CFG_JS_GOOGLE_OPTIMIZE.getBooleanValue()) {

						final com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
						CompilerOptions opts = new CompilerOptions();
						opts.setCodingConvention(new ClosureCodingConvention());

						CompilationLevel.WHITESPACE_ONLY.setOptionsForCompilationLevel(opts);

						final JSSourceFile[] externs = CommandLineRunner.getDefaultExterns().toArray(new JSSourceFile[0]);
						final JSSourceFile[] inputs = { JSSourceFile.fromFile(currFile) };
						final Result compileResult = compiler.compile(externs, inputs, opts);
						// On compile errors, the sources and errors are logged and the unoptimized
						// file is used instead.
						if (compileResult.errors.length > 0) {
							String files = "";
							for (URL curr : resURLs) {
								files += " " + curr + "\n";
							}
							String errs = "";
							for (JSError curr : compileResult.errors) {
								errs += " " + curr.toString() + "\n";
							}
							log.warn("Errors compiling JS from files:\n" + files + "\nErrors:\n" + errs + "Results will be returned without compilation/minification.");
							currFile = unoptFile; 
						} else {
							IOUtil.write(compiler.toSource(), optFile);
							currFile = optFile; 
						}

					} else if (CFG_JS_YAHOO_OPTIMIZE.getBooleanValue()) {
						JavaScriptCompressor compressor = new JavaScriptCompressor(new FileReader(currFile), new SystemErrorReporter());
						{
							// Break lines after column 1000, rename local symbols, report
							// verbosely, keep every semicolon, and leave micro-optimizations on.
							int linebreak = 1000;
							boolean munge = true;
							boolean verbose = true;
							boolean preserveAllSemiColons = true;
							boolean disableOptimizations = false;

							FileWriter fw = new FileWriter(optFile);

							compressor.compress(fw, linebreak, munge, verbose, preserveAllSemiColons,
									disableOptimizations);
							fw.flush();
							fw.close();
						}

						currFile = optFile;
					}

					// A header comment listing the source URLs is written ahead of the script
					// body.
					String hdr = "/**\n * This is the combined output of: \n";
					for (URL curr : resURLs) {
						hdr += " *   " + curr + "\n";
					}
					hdr += " * To receive unmunged output, provide a ?clear=true param, or\n * have WebDevelopmentService.invoke permission without being admin.\n */\n";

					final OutputStream out = new BufferedOutputStream(new FileOutputStream(combinedFile));
					out.write(hdr.getBytes());
					IOUtil.copy(new FileInputStream(currFile), out);
					out.flush();
					out.close();
					for (URL currURL : resURLs) {
						cacheManager.addMonitor(currURL, combinedFile);
					}

					log.info("Created combined script: " + combinedFile.getAbsolutePath());
				} catch (IOException e) {
					log.error("Error munging scripts", e);
					// A partly written combined file is removed, so it is built again next time.
					combinedFile.delete();

					return inScripts;
				} finally {
					// Temporary files are deleted whether or not the build succeeded.
					unoptFile.delete();
					optFile.delete();
				}
			}
			outScripts.add(scriptName);
		} else {
			outScripts.addAll(resNames);
		}
		// The combined (or single) script always comes first, followed by the scripts that had no
		// theme items, in their original order.
		outScripts.addAll(otherScripts);
		return outScripts;

	}

}
