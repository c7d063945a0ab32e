/*
 * Starts the servlet runner with SandboxServlet as its servlet and "sandbox" as the default
 * servlet name, and gives each added servlet a base directory and an external URL as init
 * parameters.
 */
package ca.pelvirex.web.servlet.sandbox;

import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.web.servlet.ServletRunner;

import java.util.Map;

import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class SandboxRunner extends ServletRunner {

	static {
		mainClass = SandboxRunner.class;
	}

	public SandboxRunner() throws ClassNotFoundException {
		super(SandboxServlet.class);
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		super.specifyArguments(spec);
		servletNameArg.setInstanceValue("sandbox");
	}

	/**
	 * The sandbox serves var/sandbox at the servlet's path, e.g. /sandbox/a.txt from
	 * var/sandbox/a.txt.
	 */
	@Override
	protected ServletHolder addServlet(ContextHandlerCollection contexts, Class<?> servletClass, Context context,
			String servletName, Map<String, String> initParams) {
		ServletHolder holder = super.addServlet(contexts, servletClass, context, servletName, initParams);
		holder.setInitParameter(SandboxServlet.PARAM_BASE_DIR, SandboxServlet.DEFAULT_SANDBOX_ROOT.getPath());
		holder.setInitParameter(SandboxServlet.PARAM_EXTERNAL_URL,
				holder.getInitParameter(PARAM_EXT_HTTP) + servletName.substring(0, servletName.length() - 2));
		return holder;
	}
}
