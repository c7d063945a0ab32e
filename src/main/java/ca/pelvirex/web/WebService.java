package ca.pelvirex.web;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.URLConfigurationEntry;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.service.http.HttpServiceProviderServlet;
import ca.pelvirex.web.servlet.ServletRunner;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServlet;

import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.servlet.Context;

public class WebService extends ServletRunner {
	private static final URLConfigurationEntry CFG_EXTERNAL_URL = new URLConfigurationEntry("externalURL", (String) null,
			"URL for remote access.");
	private static URL externalURL;
	private static String _version;
	private static String _title;
	static {
		if (CFG_EXTERNAL_URL.assigned()) {
			try {
				externalURL = CFG_EXTERNAL_URL.getURLValue();
				if (externalURL != null && !externalURL.getHost().equalsIgnoreCase("localhost")) {
					extURLVerified = true;
				}
			}
			catch (ConfigurationException e) {
				// A badly formed value is only logged; externalURL stays null, so getExternalURL
				// builds one from the bind settings.
				log.warn("Will not use incorrectly specified external url in: " + CFG_EXTERNAL_URL + " - "
						+ CFG_EXTERNAL_URL.getStringValue(), e);
			}
		}

		_version = "0.1beta";
		_title = "WebService";
	}
	static {
		// main instantiates whatever class this holds.
		mainClass = WebService.class;
	}
	public WebService() {
		this(WebServiceServlet.class);
	}
	protected WebService(Class<? extends HttpServlet> servletClass) {
		super(servletClass);
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		super.specifyArguments(spec);
		// The port argument exists only after super, so its default is set on it.
		portArg.setInstanceValue(8420);
		servletNameArg.setInstanceValue("/");
	}

	@Override
	protected void addServlets(ContextHandlerCollection contexts, Context context) {
		super.addServlets(contexts, context);
		addServlet(contexts, HttpServiceProviderServlet.class, context, "/svc/*");
	}

	protected static void setVersion(String version) {
		_version = version;
	}

	protected static void setTitle(String title) {
		_title = title;
	}

	public static String getTitle() {
		return _title;
	}

	public static String getVersion() {
		return _version;
	}

	public static URL getExternalURL() {
		if (externalURL == null) {
			String urlStr = ServletRunner.getBindHost();
			if (urlStr == null) {
				urlStr = "localhost";
			}
			if (ServletRunner.getPort() != 80) {
				urlStr = urlStr + ":" + ServletRunner.getPort();
			}
			urlStr = "http://" + urlStr;
			try {
				return new URL(urlStr);
			}
			catch (MalformedURLException e) {
				log.warn("Error creating url: " + urlStr);
			}
		}
		return externalURL;
	}
	/**
	 * Sets the verified flag only for a non-localhost host and never clears it, even when a later
	 * URL is localhost or null.
	 */
	static void setExternalURL(URL extURL) {
		if (extURL != null && !extURL.getHost().equalsIgnoreCase("localhost")) {
			extURLVerified = true;
		}
		externalURL = extURL;
	}

	private static boolean extURLVerified;
	static boolean externalURLWasVerified() {
		return extURLVerified; 
	}
	public static void main(String[] args) {
		Class<?> aClass = WebService.class;
		if (mainClass != null) {
			aClass = mainClass;
		}
		try {
			// The chosen class needs an accessible no-argument constructor. Any Throwable prints
			// its trace and exits with -1.
			Application app = (Application) aClass.newInstance();
			System.exit(app.run(args));
		}
		catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);

		}
	}
}
