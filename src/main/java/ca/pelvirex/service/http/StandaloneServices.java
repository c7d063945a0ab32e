package ca.pelvirex.service.http;

import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.web.servlet.ServletRunner;

import javax.servlet.http.HttpServlet;

public class StandaloneServices extends ServletRunner {

	protected StandaloneServices(Class<? extends HttpServlet> servletClass) {
		super(servletClass);
	}
	
	public StandaloneServices(){
		super(HttpServiceProviderServlet.class);
	}
	
	static{
		// Set when the class is loaded, so it is in place before main or any instance runs.
		mainClass = StandaloneServices.class;
	}
	
	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		super.specifyArguments(spec);
		// Set on the arguments the base class has just specified, so port 8420 and the "/svc/"
		// servlet name replace the base defaults.
		portArg.setInstanceValue(8420);
		servletNameArg.setInstanceValue("/svc/");
	}	

	private static String _version = "0.1beta";
	private static String _title = "WebService";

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

}
