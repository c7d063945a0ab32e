package ca.pelvirex.web;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.URLConfigurationEntry;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.service.http.HttpServiceProviderServlet;
import ca.pelvirex.web.servlet.ServletRunner;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServlet;

import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.servlet.Context;

public class WebService extends ServletRunner {

	private static final URLConfigurationEntry CFG_EXTERNAL_URL = new URLConfigurationEntry(
			"externalURL", (String) null, "URL for remote access.");

	private static URL externalURL;

	private static String version;

	private static String title;

	static {
		if (CFG_EXTERNAL_URL.assigned())
			try {
				externalURL = CFG_EXTERNAL_URL.getURLValue();
				if (externalURL != null
						&& !externalURL.getHost().equalsIgnoreCase("localhost"))
					extURLVerified = true;
			} catch (ConfigurationException e) {
				log.warn("Will not use incorrectly specified external url in: "
						+ CFG_EXTERNAL_URL + " - "
						+ CFG_EXTERNAL_URL.getStringValue(), e);
			}
		version = "0.1beta";
		title = "WebService";
		mainClass = WebService.class;
	}

	private static boolean extURLVerified;

	public WebService() {
		this(WebServiceServlet.class);
	}

	protected WebService(Class<? extends HttpServlet> servletClass) {
		super(servletClass);
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		super.specifyArguments(spec);
		port = 8420;
		servletNameArg.setInstanceValue("/");
	}

	@Override
	protected void addServlets(ContextHandlerCollection contexts,
			Context context) {
		super.addServlets(contexts, context);
		addServlet(contexts, HttpServiceProviderServlet.class, context,"/svc/*");
	}

	protected static void setVersion(String version) {
		WebService.version = version;
	}

	protected static void setTitle(String title) {
		WebService.title = title;
	}

	public static String getTitle() {
		return title;
	}

	public static String getVersion() {
		return version;
	}

	public static URL getExternalURL() {
		if (externalURL == null) {
			String urlStr = ServletRunner.getBindHost();
			if (urlStr == null)
				urlStr = "localhost";
			if (ServletRunner.getPort() != 80)
				urlStr += ":" + ServletRunner.getPort();
			urlStr = "http://" + urlStr;
			try {
				return new URL(urlStr);
			} catch (MalformedURLException e) {
				log.warn("Error creating url: " + urlStr);
			}
		}
		return externalURL;
	}

	static void setExternalURL(URL extURL) {
		if (extURL != null && !extURL.getHost().equalsIgnoreCase("localhost"))
			extURLVerified = true;
		externalURL = extURL;
	}

	static boolean externalURLWasVerified() {
		return extURLVerified;
	}

}
