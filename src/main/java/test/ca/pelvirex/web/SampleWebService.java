/*
 * Minimal WebService subclass that names itself as the main class, sets version 0.01a and title
 * Sample, and defaults the port argument to 2080. Its other setup hooks pass straight through to
 * the parent.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.web.WebService;

import org.apache.log4j.Logger;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.servlet.Context;

/**
 * Template class for all web services
 * 
 */
public class SampleWebService extends WebService {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(SampleWebService.class);

	static {
		// Set statically so the inherited mainClass field refers to this subclass as soon as the
		// class loads.
		mainClass = SampleWebService.class;
	}

	public SampleWebService() {
		setVersion("0.01a");
		setTitle("Sample");
	}

	@Override
	protected void specifyArguments(final ArgumentSpecification spec) {
		super.specifyArguments(spec);

		// Applied after the inherited arguments are specified, giving the port argument the value
		// 2080.
		portArg.setInstanceValue("2080");
	}

	@Override
	protected void afterInitialized() throws Exception
	{
		super.afterInitialized();
	}

	@Override
	protected void addServlets(ContextHandlerCollection contexts, Context context)
	{
		super.addServlets(contexts, context);
	}
	
}
