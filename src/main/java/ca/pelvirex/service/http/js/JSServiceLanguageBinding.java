/*
 * Binds services to JavaScript: file names ending in .js are accepted and served through a fixed
 * XSL stylesheet as application/x-javascript, while a static check tells which Java types convert
 * to and from JS objects.
 */
package ca.pelvirex.service.http.js;

import ca.pelvirex.service.http.TransformingLanguageBinding;

import java.util.Date;

import org.apache.log4j.Logger;

public class JSServiceLanguageBinding extends TransformingLanguageBinding {

	private static final Logger log = Logger
			.getLogger(JSServiceLanguageBinding.class);

	public JSServiceLanguageBinding() {
		super("var/service/js.xsl", "application/x-javascript");

	}

	@Override
	public boolean accepts(String filename) {
		return filename.endsWith(".js");
	}

	public static boolean isSupported(String className) {
		if (className == null) {
			return false;
		}
		// Class.forName cannot load primitive names, so these five are matched as text; other
		// primitive names such as char fail the lookup below and return false.
		if (className.equals("boolean"))
			return true;
		if (className.equals("int"))
			return true;
		if (className.equals("long"))
			return true;
		if (className.equals("double"))
			return true;
		if (className.equals("float")) {
			return true;
		}
		try {
			Class<?> ofClass = Class.forName(className);
			if (ofClass.isPrimitive()) {
				return true;
			}
			if (ofClass.equals(Integer.class))
				return true;
			if (ofClass.equals(Double.class))
				return true;
			if (ofClass.equals(Long.class))
				return true;
			if (ofClass.equals(Float.class))
				return true;
			if (ofClass.equals(String.class))
				return true;
			if (ofClass.equals(Date.class))
				return true;
			if (ofClass.isEnum()) {
				return true;
			}
			// Any other loadable class, such as java.lang.Boolean or a collection, is logged and
			// reported as unsupported.
			log.info("Conversion of internal fields of type " + className
					+ " to and from js objects is not supported.");
		} catch (ClassNotFoundException e) {
			log.warn("Can't find class of type: " + className
					+ ".  Returning unsupported.");
		}
		return false;
	}

}
