/*
 * Starts an embedded Jetty server from command-line options: specifyArguments declares the
 * options, and run reads them, handles one-shot tasks (resetting the admin password, generating a
 * keystore, stopping a prior instance), then builds the server. createServer calls the overridable
 * steps createConnectors, populateHandlers (which calls addServlets) and afterCreate in that
 * order. After start, each servlet mapping collected in toInit is requested once over HTTP, an
 * initialized event is posted, and afterInitialized blocks on the server by default. Chosen host
 * and ports are published as system properties, which the static getters read back.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.ClassArgument;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.java.util.ActionUtil;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.web.security.JettyUserRealm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.ajp.Ajp13SocketConnector;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.HashSessionIdManager;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.servlet.GzipFilter;

public class ServletRunner extends Application {

	protected static final Logger log = Logger.getLogger(ServletRunner.class);
	
	/**
	 * Names of servlet init parameters that addServlet sets on every servlet it registers.
	 */
	public static final String PARAM_EXT_HTTP = "externalURL_http";  // external means available to outside.  internal means available to this box.
	public static final String PARAM_EXT_HTTPS = "externalURL_https";
	public static final String PARAM_LOG_FILE = "initLogFile";
	
    private static final int DEFAULT_PORT = 8080;

	public static final String PARAM_ACCEPT_HOSTS = "acceptHosts";
	
	/**
	 * Listens on host:port for a line "kill <hash>" and exits the JVM when the hash equals the
	 * administrator's stored password hash; mismatches go to Security.log. If the listening socket
	 * cannot be created, the thread logs the failure and ends.
	 */
	public class Killer implements Runnable {
		
		private final int port;
		private ServerSocket ssock;
		private final String host;

		public Killer(String host,int port) {
			this.port = port;
			this.host = host;
		}
		
		public void run() {
			
			// Points the JVM's entropy-gathering property at /dev/urandom, but only when that
			// device exists on this machine.
			if(new File("/dev/urandom").exists()) {
				System.setProperty("java.security.egd", "file:/dev/urandom");
			}
			
			try {
				ssock = new ServerSocket(port,0,InetAddress.getByName(host));
				while(true) {
					Socket client = ssock.accept();
					try {
						InputStream in = client.getInputStream();
						String read = IOUtil.readFromStream(in);
						System.out.println("Read kill request from: " + client.getRemoteSocketAddress());
						// Worked example: for "kill abc\nxyz", substring(pos+4) gives " abc\nxyz",
						// trim gives "abc\nxyz", and the newline cut leaves "abc" to compare with
						// the hash.
						int pos = read.indexOf("kill");
						if(pos == -1) {
							log.warn("kill arg not given in: " + read);
						} else {
							String parse = read.substring(pos+4).trim();
							pos = parse.indexOf("\n");
							if(pos > -1) parse = parse.substring(0,pos);
							User adminUser = Security.getAdministratorUser();
							if(((UserImpl)adminUser).getPasswordHash().equals(parse)) {
								
								log.info("Kill command received from: " + client.getRemoteSocketAddress());
								System.exit(-25);
								
							} else {
								Security.log("bad user or pass  for kill from: " + client.getRemoteSocketAddress());
							}
						}
						client.close();
					} catch(Throwable t) {
						log.warn("Error accepting socket",t);
					}
				}
			} catch (IOException e) {
				log.warn("Error creating kill socket.  Will have to kill manually.",e);
				return;
			}
		}
	
	}
	
	
	
	/**
	 * Shared html base directory, default "html"; run may overwrite it from -h and strips trailing
	 * slashes, and the static htmlBase accessors read it.
	 */
	public static final FileConfigurationEntry CFG_HTML_BASE = new FileConfigurationEntry("htmlBase","html","The directory containing content to be delivered.");
	static {
		CFG_HTML_BASE.setLevel(ConfigurationEntry.Relevance.Common);
	}

	protected boolean addStaticServlet = false;
	protected Argument htmlArg;
	protected IntegerArgument portArg;
	protected ClassArgument servletClassArg;
	protected Argument servletNameArg;
	protected Argument killArg;
	protected Argument termArg;
	protected Argument bindArg;
	
	
	protected ArgumentSpecification spec;
	protected ArgumentContext ctx;
	
	protected Server server;
	protected String context = "";
	
	
	/**
	 * Servlet mapping paths recorded by addServlet, in order; run requests each one once after the
	 * server starts.
	 */
	private final List<String> toInit = new ArrayList<String>();
	protected String bindHost;
	private Argument adminPassArg;
	protected IntegerArgument sslPortArg;
	protected Argument sslKeystoreArg;
	protected Argument sslKeystorePasswordArg;
	protected Argument sslArg;
	
	/**
	 * Default for --servlet; when null, the option gets no default value.
	 */
	private final Class<?> servletClass;
	/**
	 * Reports the SSL port computed in run; it stays -1 until run has reached that step.
	 */
	public static int sslPort() {
		return sslPort;
	}

	protected int port = DEFAULT_PORT;
	private Argument ajpArg;
	protected IntegerArgument ajpPortArg;
	private boolean usingAJP;
	private int ajpPort;
	protected Argument acceptArg;
	protected String acceptedHosts = null;
	private boolean isSingleUserApplication = false;
	protected Argument singleUserArg;
	protected Argument quickArg;
	protected Argument workerNameArg;

	private String urlHTTP;
	


	private static int sslPort = -1;

	/**
	 * Constructor for subclassers.
	 * Runs the default secure web application servlet.
	 */
	public ServletRunner() throws ClassNotFoundException {
		// Resolves the default servlet class by name, so construction fails with
		// ClassNotFoundException when it is not on the classpath.
		this(Class.forName("org.pelvirex.web.SecureWebApplication"),"Runs a servlet using jetty.");
	}
	
	/**
	 * Run with one given servlet
	 * @param servletClass
	 */
	public ServletRunner(Class<?> servletClass) {
		this(servletClass,"Runs a servlet using jetty.");
	}

	public ServletRunner(Class<?> servletClass,String desc) {
		super(desc);
		this.servletClass = servletClass;
	}
	
	/**
	 * Assigns every Argument field that run and the server-building methods read, so it must run
	 * before run. Defaults are taken from the config entry, the port field and the servletClass
	 * field at the time this is called.
	 */
	protected void specifyArguments(ArgumentSpecification spec)  {
		htmlArg = spec.specArg(new String[] {"-h","--html-base"}, "Directory from which static html content is served.");
		htmlArg.setInstanceValue(CFG_HTML_BASE.getStringValue());
		portArg = (IntegerArgument) spec.specArg(new String[] {"-p","--port"}, "Port on which the web-app is to listen.",port);
		
		
		
		sslArg = spec.specArg("--ssl", "Also create ssl connector");
		sslArg.setIsOptional();
		sslArg.setIsUnary();
		// The instance value only matters when --ssl-port is given; otherwise run derives the SSL
		// port from --port.
		sslPortArg = (IntegerArgument) spec.specArg(new String[] {"--ssl-port"}, "Port on which the web-app is to listen (by default is --port value + 2 (ie 8082).  If --port is 80 and --ssl is provided, default ssl port is set to 443)." ,Integer.class);
		sslPortArg.setInstanceValue(8082);
		
		sslKeystoreArg  = spec.specArg(new String[] {"--ssl-keystore"},"Keystore file for ssl cert (http://jetty.mortbay.org/jetty5/faq/faq_s_400-Security_t_ssl.html)","etc/ssl/keystore");
		sslKeystorePasswordArg  = spec.specArg("--ssl-keystore-password","Password for ssl keystore");
		sslKeystorePasswordArg.setIsOptional();
		
		// ajp13
		ajpArg = spec.specArg("--ajp", "Also create AJP connector");
		ajpArg.setIsOptional();
		ajpArg.setIsUnary();
		ajpPortArg = (IntegerArgument) spec.specArg(new String[] {"--ajp-port"}, "Port on which the web-app is to listen (by default is --port value + 4 (ie 8084).  If --port is 80, default ajp port is set to 8009)." ,Integer.class);
		ajpPortArg.setInstanceValue(8082);
		
		
		servletClassArg = (ClassArgument) spec.specArg(new String[] {"-s","--servlet"},"Servlet class.",Class.class);
		if(servletClass != null) servletClassArg.setInstanceValue(servletClass.getName());
		servletNameArg = spec.specArg(new String[] {"-n","--name"},"Servlet name");
		servletNameArg.setInstanceValue("/");
		bindArg = spec.specArg(new String[] {"-b","--bind"},"Host or Interface IP to bind to (defaults to all)");
		bindArg.setIsOptional();
		
		// Both -k and -t talk to port --port + 1, e.g. 8081 for the default 8080.
		killArg = spec.specArg("-k","Start kill monitor, allowing the start of other instances to kill this one. (Useful for debugging).");
		killArg.setIsUnary();
		termArg = spec.specArg("-t","Terminate existing instance and exit");
		termArg.setIsUnary();
		// Unary: only the option's presence matters; the password itself is read from standard
		// input in run.
		adminPassArg = spec.specArg("--admin-pass","Set admin password");
		adminPassArg.setIsOptional();
		adminPassArg.setIsUnary();
		acceptArg = spec.specArg("--accept","Hosts (in CSV) to accept requests for, all other hosts will be denied.\n" + 
				"Can be used to drop proxy attacks.  The hosts [localhost,127.0.0.1,127.0.1.1] will always have access when --accept is specified..");
		acceptArg.setIsOptional();
		singleUserArg = spec.specArg("--single-user","If specified the current user will always be the admin user.  No user segregation will apply.  This is useful for web applications which are to behave like desktop applications.");
		singleUserArg.setIsSingleton();
		singleUserArg.setIsOptional();
		
		quickArg = spec.specArg("--quick","Have Jetty use less secure random generator in favour of faster startup.\n" + 
				"http://www.google.com/url?sa=D&q=http://docs.codehaus.org/display/JETTY/Connectors%2Bslow%2Bto%2Bstartup");
		quickArg.setIsSingleton();
		
		workerNameArg  = spec.specArg("--worker-name","Name of worker.  Should be unique in failover/balanced situations","worker1");
	}

	/**
	 * Lets a subclass force single-user mode before run, which then passes it on to SecureHandler.
	 */
	protected void setIsSingleUserApplication() {
		this.isSingleUserApplication = true;
	}

	protected void setHeadless() {
		System.setProperty("java.awt.headless", "true");
	}
	
	/**
	 * Settings are resolved in a fixed order: the html base, an optional password reset (which
	 * exits), the keystore, the SSL/AJP ports, the bind host, single-user mode, and kill/terminate
	 * handling. Only after that is the server created, started and warmed up. Ports and bind host
	 * must be set before createServer, because the connectors read these fields.
	 */
	public void run(ArgumentContext ctx) throws Exception {
		this.ctx = ctx;
		if(htmlArg.isProvided(ctx)) CFG_HTML_BASE.setValueAsString(htmlArg.getValueAsString(ctx));
		String base = CFG_HTML_BASE.getStringValue();
		// Strips every trailing slash and writes the result back, e.g. "html//" becomes "html", so
		// later path joins see no doubled separators.
		while(base.endsWith("/")) {
			base = base.substring(0,base.length()-1);
			CFG_HTML_BASE.setValueAsString(base);
		}
		
		// The password is typed twice on standard input; the process exits in both branches, so
		// with --admin-pass the server never starts.
		if(adminPassArg.isProvided(ctx)) {
			
			System.out.print("\nAdmin password? ");
			System.out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String once = in.readLine();
			System.out.print("\nConfirm: ");
			System.out.flush();
			String twice = in.readLine();
			if(once.equals(twice)) {
				User admin = Security.getAdministratorUser();
				((UserImpl)admin).setPassword(once);
				admin.store();
				System.out.println("Password changed.  Restart.");
				System.exit(0);
			} else {
				System.err.println("Passwords don't match.");
				System.exit(-1);
			}
		}

		
		boolean usingSSL = sslArg.isProvided(ctx);
		// The keystore path is resolved even without --ssl, but it is only checked and created
		// when SSL is requested.
		File keystore = new File(sslKeystoreArg.getValueAsString(ctx));
		if(usingSSL && !keystore.exists()) {
			if(keystore.getParentFile() != null) keystore.getParentFile().mkdirs();
			System.err.println("Could not find keystore: " + sslKeystoreArg.getValueAsString(ctx));
			
			
			String[] cmd;
			// The password flags are passed to keytool only when --ssl-keystore-password is given;
			// otherwise keytool asks for them itself. Either way it generates an RSA key under
			// alias "jetty".
			if(sslKeystorePasswordArg.isProvided(ctx))	
			cmd = new String[] {"keytool","-keystore",sslKeystoreArg.getValueAsString(ctx),"-keypass",sslKeystorePasswordArg.getValueAsString(ctx),"-storepass",sslKeystorePasswordArg.getValueAsString(ctx),"-alias","jetty","-genkey","-keyalg","RSA"};
			else cmd = new String[] {"keytool","-keystore",sslKeystoreArg.getValueAsString(ctx),"-alias","jetty","-genkey","-keyalg","RSA"};
			
			System.err.println("For further keystore setup tips, visit: http://docs.codehaus.org/display/JETTY/How+to+configure+SSL");
			System.err.println("Creating new keystore via: " + TextUtil.arrayToStringMasked(cmd));
			new SimpleRunner(cmd).runAssert();
		}
		
		// SSL port: the explicit --ssl-port, else 443 when --port is 80, else --port + 2 (8080
		// gives 8082). It is stored in the static field so sslPort() and addServlet can see it.
		if(sslPortArg.isProvided(ctx)) {
			sslPort = sslPortArg.getIntValue(ctx);
		} else if(portArg.getIntValue(ctx) == 80) {
			sslPort = 443;
		} else {
			sslPort = portArg.getIntValue(ctx) + 2;
		}
		
		// AJP port: the explicit --ajp-port, else 8009 when --port is 80, else --port + 4 (8080
		// gives 8084).
		usingAJP = ajpArg.isProvided(ctx);
		if(ajpPortArg.isProvided(ctx)) {
			ajpPort = ajpPortArg.getIntValue(ctx);
		} else if(portArg.getIntValue(ctx) == 80) {
			ajpPort = 8009;
		} else {
			ajpPort = portArg.getIntValue(ctx) + 4;
		}
		
		if(bindArg.isProvided(ctx)) {
			bindHost = bindArg.getValueAsString(ctx);
		}
		
		if(singleUserArg.isProvided(ctx)) {
			isSingleUserApplication = true;
		}
		// True when either --single-user was given or a subclass called setIsSingleUserApplication
		// beforehand.
		if(isSingleUserApplication) {
			SecureHandler.setIsSingleUserApplication();
		}
			
		// Sends the admin password hash to any instance listening on port + 1 and waits two
		// seconds for it to exit. A ConnectException just means no instance was listening. With -t
		// the process stops here; with -k it goes on to start its own Killer on the same host and
		// port.
		if(killArg.isProvided(ctx) || termArg.isProvided(ctx)) {
			log.info("Kill arg provided... checking for instance to kill.");
			
			String host = bindHost == null ? "localhost" : bindHost;
			int port = portArg.getIntValue(ctx) + 1;
			
			Socket sock;
			try {
				sock = new Socket(host,port);
				PrintWriter out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
				String pass = ((UserImpl)Security.getAdministratorUser()).getPasswordHash();
				out.println("kill " + pass);
				out.close();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) { }
				log.info("Killed pre-existing instance.");
			} catch (NoRouteToHostException e) {
				log.warn("Could not connect to host: " + host + ":" + port);
			} catch(ConnectException e) {
				log.debug("None found.");
			} catch(Throwable e) {
				log.warn("Error occurred connecting for kill.",e);
			}
			
			if(termArg.isProvided(ctx)) {
				log.info("Done.");
				System.exit(0);
			}
			
			new Thread(new Killer(bindHost == null ? "localhost" : bindHost,portArg.getIntValue(ctx)+1),"Debug Instance Killer").start();
			log.debug("Started own kill monitor.");
		}
		
		if(acceptArg.isProvided(ctx)) {
			acceptedHosts = acceptArg.getStringValue(ctx);
		}
		
		Packager.unpackage();
		
		// A port already in use ends the process. A keystore password error gets a hint and also
		// exits, and any other IOException propagates out of run.
		server = createServer();
		try {
			server.start();
		} catch(BindException e) {
			e.printStackTrace(System.err);
			System.exit(-1);
		} catch (IOException e) {
			if(e.getMessage().contains("Keystore was tampered with, or password was incorrect")) {
				System.err.println("Keystore password was incorrect.\n- Restart to try again\n- delete etc/ssl/keystore to recreate keystore.");
				System.exit(-1);
			} else throw e;
		}
		
		
		
		
		String urlStr = "http://" + (bindHost==null?"localhost":bindHost) + ":" + portArg.getIntValue(ctx) + "/" + context;
		Iterator it = toInit.iterator();
		while(it.hasNext()) {
			String uri = (String) it.next();
			while(uri.startsWith("/")) uri = uri.substring(1);
			while(uri.endsWith("*")) {
				if(uri.length() == 1) uri = "";
				else uri = uri.substring(0,uri.length()-2);
			}
				
				
				
			hit(urlStr + uri);
		}
		log.info("\n\nInitialized... waiting for connections to: \n" + urlStr);
		// An unconfirmed admin account means no password has been set yet, so the prompt tells the
		// operator where to set one.
		UserManagementModule umm = Security.getAdministratorUser().getManagementModule();
		if(!umm.isConfirmed()) {
			log.info("***************************************\n" +
					"The admin user was newly created.\n" + 
					"Please specify an admin password at:\n" + urlStr +
					"\n" + 
					"***************************************\n");
		}
		
		// Listeners are notified before afterInitialized, because the default afterInitialized
		// blocks until the server stops.
		MessageBus.notify(this,new ServletRunnerInitializedEvent(this));
		afterInitialized();
	}

	/**
	 * Requests one URL so its servlet handles a first request. A 404 surfaces as
	 * FileNotFoundException and is ignored; any other failure is only logged, so startup
	 * continues.
	 */
	private void hit(String urlStr) {
		log.info("Initializing by hitting: " + urlStr);
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			try {
				InputStream in = conn.getInputStream();
				if(in != null) {
					// Reading a single byte is enough to make the response start.
					in.read();
				}
			} catch(FileNotFoundException t) {
			}
		} catch(Throwable t) {
			log.error("Error initializing",t);
		}
	}

	/**
	 * Hook run after startup; the default blocks in join until the server stops, so subclasses
	 * that must not block override it.
	 */
	protected void afterInitialized() throws Exception {
		server.join();
	}
	
	/**
	 * Connectors come first, then handlers; an empty handler list aborts with a RuntimeException.
	 * The session id manager and afterCreate are applied before the server is returned, so
	 * afterCreate still sees an unstarted server.
	 */
	protected Server createServer() throws Exception {
		Server server = new Server();
		
		server.setConnectors(createConnectors(server));
		
		HandlerCollection handlers = new HandlerCollection();
		populateHandlers(server,handlers);
		
		if(handlers.getHandlers() == null || handlers.getHandlers().length == 0) {
			throw new RuntimeException("Error, need atleast one handler to start service.");
		}
		
		server.setHandlers(handlers.getHandlers());
		
		HashSessionIdManager sim;

		// --quick swaps in a plain java.util.Random for the session id manager's default
		// generator.
		if(quickArg.isProvided(ctx)) {
			sim = new HashSessionIdManager(new Random());
		} else {
			sim = new HashSessionIdManager();
		}
		

		// Worker name for the session id manager, "worker1" unless --worker-name is given.
		String workerName = workerNameArg.getStringValue(ctx);
		sim.setWorkerName(workerName);
		server.setSessionIdManager(sim);
		
		afterCreate(server);

		
		return server;
	}
	
	/**
	 * HTTP, HTTPS, AJP
	 * @param server
	 * @return the connectors to register with the server
	 */
	protected Connector[] createConnectors(Server server) {
		// Connectors are returned in the order HTTP, then HTTPS if --ssl is given, then AJP if
		// --ajp is given.
		List<Connector> conns = new ArrayList<Connector>();
		SocketConnector mainConnector = new SocketConnector();
		int port = portArg.getIntValue(ctx);
		mainConnector.setPort(port);
		if(bindHost != null) {
			mainConnector.setHost(bindHost);
			System.getProperties().setProperty(ServletRunner.class.getName() + ".host",bindHost);
		} else {
			mainConnector.setHost("0.0.0.0");
		}
		
		conns.add(mainConnector);

		// Published for getPort; urlHTTP is what browse later opens.
		System.getProperties().setProperty(ServletRunner.class.getName() + ".port",port + "");
		urlHTTP = "http://" + (bindHost!=null?bindHost:"localhost") + ":" + mainConnector.getPort();
		log.info("Created http listener on " + urlHTTP);

		if(sslArg.isProvided(ctx)) {
	        // https state
	        SslSocketConnector sslConnector = new SslSocketConnector();
			sslConnector.setPort(sslPort);
			sslConnector.setKeystore(sslKeystoreArg.getValueAsString(ctx));
			// The same --ssl-keystore-password value is used both as the key password and as the
			// keystore password.
			sslConnector.setKeyPassword(sslKeystorePasswordArg.getValueAsString(ctx));
			sslConnector.setPassword(sslKeystorePasswordArg.getValueAsString(ctx));
			if(bindHost != null) sslConnector.setHost(bindHost);
			
			
			conns.add(sslConnector);

			log.info("Created http listener on https://" + (bindHost!=null?bindHost:"localhost") + ":" + sslPort);
			System.getProperties().setProperty(ServletRunner.class.getName() + ".sslport",sslPort + "");
		}
		
		// ajp13
		   if(usingAJP) {
		        Ajp13SocketConnector ajpConnector = new Ajp13SocketConnector();
				ajpConnector.setPort(ajpPort);
				if(bindHost != null)  {
					ajpConnector.setHost(bindHost);
					if(!bindHost.equals("localhost")&&!bindHost.startsWith("127")) {
						log.warn("Binding ajp to " + bindHost + ".  AJP is insecure and the ajp port (" + ajpPort + ") should be protected.");
					}
				} else {
					ajpConnector.setHost("localhost");
				}
				
				
				conns.add(ajpConnector);
	
				log.info("Created ajp listener on ajp://" + (bindHost!=null?bindHost:"localhost") + ":" + ajpPort);
				System.getProperties().setProperty(ServletRunner.class.getName() + ".ajpport",ajpPort + "");
		   }

		
		if(bindHost != null) log.info("Bound to: " + bindHost);
		Connector[] c = new Connector[conns.size()];
		int i = 0;
		Iterator<Connector> it = conns.iterator();
		while(it.hasNext()) {
			c[i++] = it.next();
		}
		return c;
	}

	/**
	 * Builds one Context at path context with sessions and security enabled, lets addServlets fill
	 * it, then adds a DefaultHandler after the context collection. Subclasses can override
	 * addServlets to register more servlets in the same context.
	 */
	protected void populateHandlers(Server server,HandlerCollection handlers) {

		ContextHandlerCollection contexts = new ContextHandlerCollection();
		Context root = new Context(contexts,context, Context.SESSIONS | Context.SECURITY);
		// HTTP Basic credentials are checked by the security service; the service clients keep them under the realm ""
		root.getSecurityHandler().setUserRealm(new JettyUserRealm(""));
		
		addServlets(contexts,root);
		
		handlers.addHandler(contexts);
		
		
		// The context answers every path itself (404 when no servlet maps it), so the html base is
		// served by its default servlet ("/"), which gets only the paths no other servlet maps.
		root.addServlet(DefaultServlet.class, "/").setInitParameter("resourceBase", htmlArg.getValueAsString(ctx));
		
		handlers.addHandler(new DefaultHandler());
	}
	
	protected void addServlets(ContextHandlerCollection contexts,Context context) {
		String servletName = servletNameArg.getValueAsString(ctx);
		if(!servletName.startsWith("/")) servletName = "/" + servletName;
		if(!servletName.endsWith("/")) servletName = servletName + "/";
		servletName = servletName + "*";
		addServlet(contexts,servletClassArg.getClassValue(ctx),context,servletName);
	}

	protected ServletHolder addServlet(ContextHandlerCollection contexts,Class<?> servletClass,Context context,String servletName) {
		return addServlet(contexts,servletClass,context,servletName,null);
	}
	
	protected ServletHolder addServlet(ContextHandlerCollection contexts,Class<?> servletClass,Context context,String servletName,Map<String,String> initParams) {
		log.info("Adding servlet: " + servletClass.getName() + " as " + servletName);
		ServletHolder holder = new ServletHolder(servletClass);
		holder.setName(servletName);
		holder.setInitParameter(PARAM_LOG_FILE, "etc/logging.xml");
		String host = this.bindHost == null ? "localhost" : bindHost;
		int httpPort = portArg.getIntValue(ctx);
		holder.setInitParameter(PARAM_EXT_HTTP, "http://" + host + (httpPort != 80 ? ":" + httpPort : ""));
		
		if(sslArg.isProvided(ctx)) {
			holder.setInitParameter(PARAM_EXT_HTTPS, "https://" + host + (sslPort != 443 ? ":" + sslPort : ""));
		}
		
		if(acceptedHosts != null) holder.setInitParameter(PARAM_ACCEPT_HOSTS, acceptedHosts);
		
		if(initParams != null) {
			for(String key : initParams.keySet()) {
				holder.setInitParameter(key, initParams.get(key));
			}
		}

		context.addServlet(holder, servletName);
		toInit.add(servletName);
		
		context.addFilter( GzipFilter.class, "/*", 0);
		
		return holder;
	}

	/**
	 * Hook for subclasses to adjust the configured server before it is started.
	 */
	protected void afterCreate(Server server) {}

	
	/**
	 * These getters read the system properties written by createConnectors; they return null until
	 * that runs, or when the option was absent.
	 */
	public static String getBindHost() {
		return System.getProperty(ServletRunner.class.getName() + ".host");
	}
	
	public static Integer getPort() {
		String p =  System.getProperty(ServletRunner.class.getName() + ".port"); 
		if(p == null) return null;
		return Integer.parseInt(p);
	}

	public static Integer getSSLPort() {
		String p =  System.getProperty(ServletRunner.class.getName() + ".sslport"); 
		if(p == null) return null;
		return Integer.parseInt(p);
	}

	/**
	 * Returns the current config value, which has no trailing slash once run has normalised it.
	 */
	public static String htmlBase() {
		return CFG_HTML_BASE.getStringValue();
	}

	public static File htmlBaseFile() {
		return new File(htmlBase());
	}
	


	/**
	 * urlHTTP is set by createConnectors, so this only has a URL to open after the server has been
	 * created.
	 */
	public void browse() {
		ActionUtil.browse(urlHTTP);
	}
}
