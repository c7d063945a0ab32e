/*
 * Command-line application that builds the package by running every registered handler.
 * getHandlers creates the handlers once, passing this Packager to each, and sorts them by
 * priority. specifyArguments adds the output-directory argument and then lets each handler add its
 * own, so all arguments share one specification. run resolves the output directory, creates it,
 * and then calls each handler's build hook in turn. unpackage uses a fresh, never-run instance to
 * call each handler's restore hook.
 */
package ca.pelvirex.java.packager;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;

/**
 * Builds the package: every registered PackagerHandlerImpl, in priority order, writes its part under
 * the output directory (mostly as WEB-INF/...). unpackage() lets each restore its part at start.
 */
public class Packager extends Application {
	static {
		// Assigned when the class is loaded, before any instance exists.
		mainClass = Packager.class;
	}
	private static final Logger log = Logger.getLogger(Packager.class);
	public static final String DEFAULT_OUTPUT = "target/package";

	private FileArgument outputArg;
	private File outputDir;
	private List<PackagerHandlerImpl> handlers;

	public Packager() {
		super("Writes the package of every registered packager handler under the output directory.");
	}

	/**
	 * The registered handlers, made once, in ascending priority.
	 */
	protected List<PackagerHandlerImpl> getHandlers() {
		if (handlers == null) {
			handlers = new ArrayList<PackagerHandlerImpl>();
			for (Class<PackagerHandlerImpl> c : ResourceValue.loadRegisteredClasses(PackagerHandlerImpl.class)) {
				// Abstract registered classes cannot be constructed, so they are skipped.
				if (Modifier.isAbstract(c.getModifiers())) continue;
				try {
					// Each handler is built through a constructor taking a Packager and given this
					// instance. A failure is logged and that handler is left out.
					handlers.add(ReflectionCache.getCache(c).construct(new Class<?>[] {Packager.class}, new Object[] {this}));
				} catch (InstantiationException e) {
					log.warn("Error instantiating packager handler: " + c.getName(), e);
				}
			}
			// List.sort is stable, so handlers with equal priority (50 by default) keep the order
			// the registry gave.
			handlers.sort(Comparator.comparing(PackagerHandlerImpl::getPriority));
		}
		return handlers;
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		outputArg = (FileArgument) (Object) spec.specArg("--output-dir", "Where the package is written.", File.class);
		outputArg.setInstanceValue(DEFAULT_OUTPUT);
		outputArg.setMustBeDirectory();
		// This call builds the handlers if they do not exist yet, so their arguments join the same
		// specification.
		for (PackagerHandlerImpl h : getHandlers()) {
			h.specifyArguments(spec);
		}
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		outputDir = outputArg.getFileValue(ctx);
		outputDir.mkdirs();
		for (PackagerHandlerImpl h : getHandlers()) {
			log.info("Packaging with: " + h.getClass().getName());
			h.onBuildPackage(ctx);
		}
		log.info("Package written to: " + outputDir.getAbsolutePath());
	}

	public File getOutputDirectory() {
		// Before run sets outputDir, the relative default is returned, which is what handlers see
		// during unpackage.
		return outputDir != null ? outputDir : new File(DEFAULT_OUTPUT);
	}

	/**
	 * Lets every handler restore its part; a failing one is logged and the others go on.
	 */
	public static void unpackage() {
		// This instance never runs, so its handlers see the default output directory.
		for (PackagerHandlerImpl h : new Packager().getHandlers()) {
			try {
				h.onRestorePackage();
			} catch (Throwable t) {
				log.warn("Error restoring package with: " + h.getClass().getName(), t);
			}
		}
	}
}
