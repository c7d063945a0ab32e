package ca.pelvirex.service.http;

import ca.pelvirex.service.LocalServices;
import ca.pelvirex.web.servlet.ServletRunner;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Servlet runner that serves HttpServiceProviderServlet under the servlet name "svc".
 */
public class HTTPServiceProvider extends ServletRunner {

	/**
	 * Constructs and configures a http servet runner for services.
	 */
	public HTTPServiceProvider() {
		this(null, 1411);
	}

	public HTTPServiceProvider(String bindHost, int port) {
		super(HttpServiceProviderServlet.class);
		this.portArg.setInstanceValue(port);
		if(bindHost != null){
			this.bindHost = bindHost;
		}
		this.servletNameArg.setInstanceValue("svc");
		//set to local access URL for default.
		try {
			HttpServiceMethod.HTTP_SERVICE_REMOTE_ACCESS_URL = new URL(
					"http://" + (bindHost==null?"localhost":bindHost) + ":" + port + "/svc");
		} catch (MalformedURLException e) {
			throw new RuntimeException("Unexpected error", e);
		}
	}


	@Override
	protected void afterInitialized() throws Exception {
		log.info("Registered services:\n" + LocalServices.getInstance());
	}

	/**
	 * Runs the server on a new thread with the given name. Any Throwable from startup or serving
	 * ends the whole JVM with exit code -1.
	 */
	public static void start(String name, final int port) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					// The port is also the "-p" argument, as run specifies the arguments anew.
					new HTTPServiceProvider(null, port).run(new String[] { "-p", "" + port});
				} catch(Throwable e){
					e.printStackTrace();
					System.exit(-1);
				}
			}
		}, name).start();
	}



	public static void start(String name) {
		start(name, 1411);
	}
}
