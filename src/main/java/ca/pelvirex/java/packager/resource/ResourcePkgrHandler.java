/*
 * Copies the files under the --add paths into WEB-INF/ of the package output, skipping anything
 * under an --exclude path, then writes resources.list naming each copied path. specifyArguments
 * must run before onBuildPackage; otherwise addArg is null and nothing is packaged. copy walks
 * directories recursively and collects relative paths in the order it visits them.
 */
package ca.pelvirex.java.packager.resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.packager.PackagerHandlerImpl;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.util.IOUtil;

/**
 * Packages resource trees: every file under the --add paths (relative to the working directory),
 * but those under an --exclude path, is copied to WEB-INF/&lt;same path&gt; in the output, and
 * listed in WEB-INF/resources.list, where ResourceManager finds it.
 */
public class ResourcePkgrHandler extends PackagerHandlerImpl {
	private static final Logger log = Logger.getLogger(ResourcePkgrHandler.class);

	protected Argument addArg, excludeArg;

	public ResourcePkgrHandler(Packager pkgr) {
		super(pkgr);
	}

	@Override
	public void specifyArguments(ArgumentSpecification spec) {
		addArg = spec.specArg("--add", "Comma-separated resource paths to package.", String.class);
		addArg.setIsOptional();
		excludeArg = spec.specArg("--exclude", "Comma-separated resource paths to leave out.", String.class);
		excludeArg.setIsOptional();
	}

	@Override
	public void onBuildPackage(ArgumentContext ctx) throws Throwable {
		// Without --add nothing is written, not even the index.
		if (addArg == null || addArg.getValueAsString(ctx) == null) return;
		List<String> excludes = paths(excludeArg == null ? null : excludeArg.getValueAsString(ctx));
		List<String> packaged = new ArrayList<String>();
		File webInf = new File(pkgr.getOutputDirectory(), ResourceManager.PACKAGED);
		for (String add : paths(addArg.getValueAsString(ctx))) {
			copy(new File(add), add, excludes, webInf, packaged);
		}
		// One path per line, with a trailing newline. An empty list gives a file holding only a
		// newline, which ResourceManager skips as a blank line.
		IOUtil.write(String.join("\n", packaged) + "\n", new File(pkgr.getOutputDirectory(), ResourceManager.INDEX));
		log.info("Packaged " + packaged.size() + " resources into: " + webInf.getAbsolutePath());
	}

	private void copy(File f, String path, List<String> excludes, File webInf, List<String> packaged) throws IOException {
		for (String ex : excludes) {
			// The added "/" makes exclude html/a cover html/a/x but not html/ab.
			if (path.equals(ex) || path.startsWith(ex + "/")) return;
		}
		if (f.isFile()) {
			IOUtil.copy(f, new File(webInf, path));
			packaged.add(path);
		} else {
			File[] children = f.listFiles();
			// listFiles gives null for a missing or unreadable path, which is then skipped without
			// a message.
			if (children == null) return;
			for (File c : children) {
				copy(c, path + "/" + c.getName(), excludes, webInf, packaged);
			}
		}
	}

	private static List<String> paths(String csv) {
		List<String> result = new ArrayList<String>();
		if (csv == null) return result;
		for (String p : csv.split(",")) {
			// Each path is brought to ResourceManager's relative form, and trailing slashes are
			// then stripped, so " html/css/ " becomes "html/css". Empty entries, as from ",,", are
			// dropped.
			p = ResourceManager.relative(p.trim()).replaceAll("/+$", "");
			if (!p.isEmpty()) result.add(p);
		}
		return result;
	}
}
