/*
 * Abstract servlet base that sets up logging, host filtering and the access log in init, then runs
 * every GET through doGet before handing off to the subclass's _doGet. doGet wraps the response
 * for debugging, rejects requests whose host is not configured, logs timing, headers and session
 * contents at info and debug level, and turns any Throwable from _doGet into a 500 plus a
 * ServletException. init stores the access log file in HitWriter's static field, which
 * HitWriter.getInstance requires before logHit can work.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.startup.StartUpManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Base servlet that initializes basic functionality.
 * 
 */
public abstract class BasicServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use in doGet is synchronized on this shared
	 * instance.
	 */
	static SimpleDateFormat FORMAT_MILLIS = new SimpleDateFormat("mm:ss.SSS");
	
	private static final Logger log = Logger.getLogger(BasicServlet.class);
	private String hitFileName;
	protected String externalURLHttp;
	protected String externalURLHttps;
	/**
	 * Upper-cased in init so the host comparison in doGet ignores case. Null when the acceptHosts
	 * parameter is missing or empty, which turns host filtering off.
	 */
	private String[] acceptHosts;
	private int reqNum = 0;
	/**
	 * Set only when info logging is on, and read in the finally block of doGet to compute the
	 * elapsed time.
	 */
	private long start = 0;

	public BasicServlet()
	{
	}

    @Override
    public void init(final ServletConfig config) throws ServletException {
        try {
	        final String initLogFile = config.getInitParameter("initLogFile");
	        // A log config file name ending in .xml in any case goes to the DOM configurator, and
	        // any other name to the properties configurator. A missing parameter or a failure
	        // while configuring falls back to basic console configuration.
	        if (initLogFile != null) {
	        	// configure logging if found
	        	if (initLogFile.toUpperCase().endsWith(".XML")) {
	        		DOMConfigurator.configure(initLogFile);
	        	}
	        	else {
	        		PropertyConfigurator.configure(initLogFile);
	        	}
	        }
	        else {
	        	BasicConfigurator.configure();
	        }
        }
        catch (final Exception e) {
        	System.err.println("Error loading logging, falling back to BasicConfigurator.");
        	e.printStackTrace(System.err);
        	BasicConfigurator.configure();
        }

        final String acceptCSV = config.getInitParameter("acceptHosts");
        if(acceptCSV != null && acceptCSV.length() > 0){
        	acceptHosts = acceptCSV.split(",");
        	for(int i = 0; i < acceptHosts.length; i++){
        		acceptHosts[i] = acceptHosts[i].toUpperCase();
        	}
        }

    	externalURLHttp = config.getInitParameter("externalURL_http");
    	externalURLHttps = config.getInitParameter("externalURL_https");        
        
        try {
        	final String hitLogFileName = config.getInitParameter("hitLogFile");
        	final File hitFile;
        	// Defaults to logs/access.log relative to the working directory. Parent directories
        	// are created first, because HitWriter opens the file for append and cannot create
        	// missing folders.
        	if (hitLogFileName != null) {
        		hitFile = new File(hitLogFileName);
        	} else {
        		hitFile = new File("logs/access.log");
        	}
        	
        	//ensure dir exists
        	final File hitDir = hitFile.getParentFile();
        	if (hitDir != null) {
        		hitDir.mkdirs();
        	}
        	HitWriter.hitFile = hitFile;
        } catch (final Exception e) {
        	System.err.println("Error initializing access log: "+hitFileName);
        	e.printStackTrace(System.err);
        }
        // Runs last, after logging and the access log file are in place.
        StartUpManager.notifyStartup();
    }
    
    public void logHit(final HttpServletRequest request, final String url, final int code, final int bytesWritten) {
		HitWriter.getInstance().logHit(request, url, code, bytesWritten);
	}

    /**
     * All access lands in this method.  Intercepted to evaluate if the user should be accessing a page.
     */
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
    		IOException {
        reqNum ++;
        final int req = reqNum;
    	// Wrapped before the host check so that a denial sent below also goes through the
    	// debugging wrapper.
    	response = new ResponseCodeDebugger(response);

		//stop urls with another hostname than any config'd ones.
    	if(acceptHosts != null){
    		String upURI = request.getRequestURL().toString().toUpperCase();
    		//strip off the rest
			int pos = upURI.indexOf("://");
			if(pos > -1){
				upURI = upURI.substring(pos + 3);
				
				pos = upURI.indexOf("/");
				if(pos > -1){
					upURI = upURI.substring(0, pos);
				}
			}
    		
    		// Local addresses skip the host check, so requests from the machine itself are always
    		// served.
    		if(!(upURI.startsWith("LOCALHOST") || upURI.startsWith("127.0.0.1") || upURI.startsWith("127.0.1.1"))){
	    		
	    		boolean found = false;
	    		for(int i = 0; i < acceptHosts.length; i++){
	    			final String host = acceptHosts[i];
	    			if(upURI.contains(host)){
	    				found = true;
	    				break;
	    			}
	    		}
	    		
	    		if(!found){
	    			final String msg = "Denied to absolute url: "+request.getRequestURL();
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
					log.warn(msg);
	    			return;
	    		}
    		}
    	}
        
        // The query string is appended so the logs and _doGet see the full URL, for example
        // ".../page?id=3".
        String url = ""+request.getRequestURL();
        if(request.getQueryString() != null) url += "?"+request.getQueryString(); 
        if(url.startsWith("/;")) url = "/?"+url.substring(1);
        
        if(log.isInfoEnabled()){
        	log.info("-- Servicing request: "+url+" (thread: "+Thread.currentThread().getName()+" req: "+req+")");
            start = System.currentTimeMillis();
        	if (log.isDebugEnabled()) {
        		// print out headers
        		String headerStr = "Headers: \n";
        		final Enumeration headers = request.getHeaderNames();
        		while(headers.hasMoreElements()) {
        			final String currName = ""+headers.nextElement();
        			headerStr = headerStr+"  "+currName+":"+request.getHeader(currName)+"\n";
        		}
        		
        		log.debug(headerStr);
        		
        		//user info       		
            	final HttpSession session = request.getSession(true);
            	final Enumeration names = session.getAttributeNames();
            	
            	String sessStr = "Session:"+(names.hasMoreElements()?"\n":"Empty");
            	while(names.hasMoreElements()) {
            		final String name = ""+names.nextElement();
            		sessStr = sessStr+"  "+name+"="+session.getAttribute(name)+"\n";
            	}
            	
            	log.debug(sessStr);
            	
        	}
        }
        
        // Wrapped a second time after logging, so _doGet writes through both debugging layers.
        response = new ResponseDebugger(response);

		try {
			_doGet(url, request, response);
		}
		catch (final Throwable e) {
			log.error("Error delivering: " + request.getRequestURI(), e);
			// The error page can be sent only if nothing has been committed yet; the exception is
			// then rethrown so the container sees the failure.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
			throw new ServletException("Error creating request handler.", e);
		} finally {
			if (log.isInfoEnabled()) {
				// The elapsed milliseconds are formatted as a date in mm:ss.SSS, so 1234 ms logs
				// as "00:01.234".
				synchronized (FORMAT_MILLIS) {
					log.info("-- finished request (thread: " + Thread.currentThread().getName() +" req: "+req+" time: "+
							FORMAT_MILLIS.format(new Date(System.currentTimeMillis()-start))+"ms"+
							" url: "+url+")\n\n");
				}
			}
		}
    }
    
    protected abstract void _doGet(final String url, final HttpServletRequest request, final HttpServletResponse response) throws Throwable;


}
