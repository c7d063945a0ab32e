/*
 * Processes one HTTP request for a subclass that overrides doRun. handleRequest stores the
 * request, response, session, URL and query params in fields, redirects URLs that carry a
 * semicolon before any query, and passes this handler to a RequestHandlerThread, rethrowing any
 * error that thread records. run and dirtyRun apply queued session cookies and, when test
 * recording is on, attach and save test results around startRun. They log the hit and turn
 * exceptions into redirects or HTML error pages. Output goes through a lazily built stream, writer
 * and print writer that dirtyRun flushes and closes at the end.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.TerseWebException;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.dev.WebDevServiceImpl;
import ca.pelvirex.web.test.TestResultImpl;
import ca.pelvirex.web.test.TestStepImpl;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.xsl.XSL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility to process a request.
 *
 */
public abstract class RequestHandler implements Runnable
{
	private static final Logger log = Logger.getLogger(RequestHandler.class);

	/**
	 * Keys are prefixed with this class's fully qualified name so they stay distinct from other
	 * attribute names.
	 */
	public static final String ENV_SESSION = RequestHandler.class.getName() + ".session";
	public static final String ENV_PARAMS = RequestHandler.class.getName() + ".params";
	public static final String ENV_RESPONSE = RequestHandler.class.getName() + ".response";
	public static final String ENV_REQUEST = RequestHandler.class.getName()	+ ".request";
	public static final String ENV_REQUEST_URL = RequestHandler.class.getName() + ".requestURL";	
	
	/**
	 * Per-request state: set in handleRequest and reset to null in run's finally block.
	 */
	protected QueryParams params;
	protected String url;
	protected HttpServletRequest request;
	protected HttpServletResponse response;	
	protected HttpSession session;
	
	/**
	 * May be null; most uses log a warning and skip the servlet call, such as hit logging.
	 */
	private HandlerServlet servlet = null;
	
	public RequestHandler(HandlerServlet servlet)
	{
		this.servlet = servlet;
	}
			
	public void handleRequest(final HttpServletRequest request, 
            									final HttpServletResponse response, 
            									String url) throws Throwable
    {
		// Clears output objects from any earlier request so they are rebuilt over this request's
		// response.
		this._out = null;
		this._outW = null;
		this._outPW = null;
		
		this.params = new QueryParams(request);
		if(servlet != null && servlet.externalURLHttp != null) this.params.addParam("externalURL_http", servlet.externalURLHttp);
		this.url = url;
		this.request = request;
		this.response = response;		
		this.session = request.getSession(true);
		
		// For "/a/b;jsessionid=X" there is no '?', so the client is redirected to "/a/b". For
		// "/a?x=1;y" the '?' at 2 precedes the ';' at 6, so no redirect happens, because the
		// semicolon belongs to the query.
		int semicolonPos = url.indexOf(";");
		if(semicolonPos > -1)
		{
			int qPos = url.indexOf("?");
			if(qPos > semicolonPos || qPos == -1)
			{
				String redir = url.substring(0,semicolonPos);
				Servlet.sendRedirect(response, redir);
				log.info("Redirected to url without commas: " + redir + " (was: " + url + ")" );
				return;
			}
		}
		
		// startAndWait blocks the caller; errors raised on the worker thread are captured and
		// rethrown here on the caller's thread.
		final RequestHandlerThread thread = 
				new RequestHandlerThread(this, request, response, params, url);
		thread.startAndWait();
		if(thread.hadError())
		{
			throw thread.getError();
		}
		
		log.debug("/handleRequest");
    }
	
	/**
	 * @return true to continue, or false to bypass the rest of dirtyRun
	 */
	@SuppressWarnings("unchecked")
	protected boolean beforeRun(RequestHandlerThread t) throws WebException, FileNotFoundException 
	{
		// Cookies queued in the session under "addCookies" are sent on this response and dropped
		// from params by name. The attribute is then removed so each cookie is sent only once.
		HttpSession session = request.getSession(true);
		List<Cookie> cookies = (List<Cookie>)session.getAttribute("addCookies");
		if(cookies != null)
		{
			for(Cookie curr: cookies)
			{
				response.addCookie(curr);
				params.removeCookie(curr.getName());
			}
			session.removeAttribute("addCookies");
		}
		
		// Subclasses may override and return false to skip the rest of dirtyRun.
		return true;
	}
    
    @Override
    public void run()
    {
		// Nothing to do once the request fields have been cleared.
		if(request == null)
		{
			return;
		}

		if(this.servlet == null)
		{
			log.warn("servlet is null!?");
		}
		
	    // Replaces the url passed to handleRequest with the container's full request URL, which
	    // excludes the query string.
	    url = request.getRequestURL() + "";

		try
		{
			dirtyRun();
		}
		catch(Throwable t)
		{
			// Anything escaping dirtyRun, including failures in its own error branches, gets a
			// generic error page. A redirect thrown by that page is still sent.
			log.error("Deep error handling", t);
			try
			{
				handleError(t);
			}
			catch(IOException e)
			{
				log.error("Error handling error",e);
			}
			catch(RedirectException e)
			{
				Servlet.sendRedirect(response,e.url);
			}
		}
		finally
		{
			params = null;
			url = null;
			request = null;
			response = null;
			session = null;
		}
    }
    
    protected void dirtyRun()
			throws Throwable
	{
		// -1 means no status decided yet; the 404 branch and hit logging both read this value.
		int code = -1;
		try
		{
			try
			{
		    	// The cast requires dirtyRun to execute on a RequestHandlerThread.
		    	if(!beforeRun((RequestHandlerThread)Thread.currentThread()))
		    	{
		    		return;
		    	}

		    	// A non-negative "recording_test" count means test recording is on; it is
		    	// incremented after each saved result.
		    	Integer numRecorded = (Integer)RequestHandlerThread.getSession().getAttribute("recording_test");
				if(numRecorded != null && numRecorded >=0)
				{
					// Upper-cased so extension checks ignore case; static assets and "/svc/" URIs
					// are not recorded.
					String reqURL = RequestHandlerThread.getURLString().toUpperCase();
					if(reqURL.endsWith(".CSS"))
					{
						log.debug("Skipped css test: " + url);					
					}
					else if(reqURL.endsWith(".JS"))
					{
						log.debug("Skipped css test: " + url);					
					}
					else if(reqURL.endsWith(".PNG"))
					{
						log.debug("Skipped png test: " + url);					
					}
					else if(reqURL.endsWith(".JPG"))
					{
						log.debug("Skipped jpg test: " + url);					
					}
					else if(reqURL.endsWith(".JPEG"))
					{
						log.debug("Skipped jpg test: " + url);					
					}
					else if(request.getRequestURI().indexOf("/svc/") == 0)
					{
						log.debug("Skipped service request: " + url);					
					}
					else
					{
						// Looks for a stored step with the same hashCode. If none exists, the new
						// transient step is kept.
						TestStepImpl step = (TestStepImpl)TestStepImpl.createFromCurrent();
						try
						{
							step = (TestStepImpl)JSQLQuery.getObjectByFieldQuery(TestStepImpl.class, "hashCode", step.hashCode()).getObject();						
						}
						catch(NoSuchObjectException e)
						{
						}
						((OutputStreamWrapper)getOutputStream()).setTestResult(new TestResultImpl(step));
					}
				}
				
		    	if(this.servlet == null)
				{
					log.warn("servlet is null!?");
				}
		    	
				// getContentType is used only when nothing has set the type yet.
				if(response.getContentType() == null)
					response.setContentType( getContentType() );
				
				startRun();
				code = HttpServletResponse.SC_OK;
			}
			catch(RedirectException e)
			{
				code = HttpServletResponse.SC_MOVED_PERMANENTLY;
				Servlet.sendRedirect(response, e.url);
			}

			if(servlet == null)
			{
				log.warn("servlet is null!?");
			}
			else 
			{
				// The byte count comes from the wrapper, or -1 when no output stream was created.
				servlet.logHit(request,url,code,_out == null ? -1 : _out.getCount());
			}

			if(_out != null)
			{
				TestResultImpl result = 
					(TestResultImpl)_out.getTestResult();
				
				if(result != null)
				{
					// Only text responses are recorded. A transient step stores this result as its
					// expected outcome with runTime 0. A stored step gets the result saved as a
					// new run against it.
					String ct = RequestHandlerThread.getResponse().getContentType().toUpperCase();
					if(ct.contains("TEXT/"))
					{
						TestStepImpl step = (TestStepImpl)result.getStep();
						if(Repo.isTransient(step))
						{
							result.runTime = 0;
							step.setExpected(result);
							Repo.update(step);
						}
						else
						{
							Repo.update(result);
						}
						int numRecorded = (Integer)RequestHandlerThread.getSession().getAttribute("recording_test")+1;
						RequestHandlerThread.getSession()
	                        .setAttribute("recording_test",numRecorded);
						log.info("Logged test result for: " + url + " as TestResult:" + ((PersistentObject)result).getKey());
					}
					else
					{
						log.debug("Skipped non-text test: " + url + " content-type: " + ct);					
					}
				}
			}
		}
		catch(RedirectException e)
		{
			code = HttpServletResponse.SC_MOVED_PERMANENTLY;
			Servlet.sendRedirect(response, e.url);
		}
		catch(FileNotFoundException e)
		{
			String uri = request.getRequestURI();
			// A user with PERM_INVOKE who requests a missing "/docs/a.page" is redirected to
			// "/admin/dev/index.page?op=promptCreateItem&type=page&val=/docs/a.page". Anyone else
			// gets a 404.
			if(Security.getCurrentUser().hasPermission(WebDevServiceImpl.PERM_INVOKE) && uri != null)
			{
				if(uri.contains("?"))
				{
					uri = uri.substring(0,uri.indexOf("?"));
				}
				if(uri.endsWith(".page") || uri.endsWith(".html") || uri.endsWith(".css"))
				{
		    		code = HttpServletResponse.SC_MOVED_PERMANENTLY;
		    		Servlet.sendRedirect(response,"/admin/dev/index.page?op=promptCreateItem&type=page&val=" + uri);
				}
			}
			if(code == -1)
			{
				code = HttpServletResponse.SC_NOT_FOUND;
				log.error("404 caused by", e);
			}
			handleOops(code, "No such file: <b>" + escapeHtml(e.getMessage()) + "</b>");
		}
		catch(final TerseWebException t)
		{
			// Terse errors get a short HTML message, not the full error template.
			code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			handleOops(code, TerseWebException.getMessageAsHTML(t));
		}
		catch(WebException t)
		{
			// Transformer failures get a short message plus servlet notification; other
			// WebExceptions get the full error page.
			if(t.getCause() instanceof TransformerException)
			{
				log.error("Error occured delivering: " + url,t);
				code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				handleOops(code, TerseWebException.getMessageAsHTML(t.getCause()));
	           	servlet.onUnexpectedError(t.getCause());
			}
			else
			{
				log.error("Error occured delivering: " + url,t);
				code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				handleError(t);
			}	            
		}
		finally
		{
			// Flushes from the outermost wrapper inward so buffered characters reach the stream
			// before it is closed. Separate try blocks keep one failure from skipping the
			// remaining steps.
			try
			{
				if(_outPW != null)
				{
					_outPW.flush();
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}

			try
			{
				if(_outW != null)
				{
					_outW.flush();
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}

			try
			{
				if(_out != null)
				{
					_out.flush();
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}		
			try
			{
				if(_out != null)
                {
                    _out.close();
                }
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}		
		}
	}
    
    /**
     * Chain of PrintWriter over Writer over the wrapped response stream; each is created on first
     * request.
     */
    private OutputStreamWrapper _out;
    private Writer _outW;
    private PrintWriter _outPW;
    
    /** @return the _out output stream, created on first use and flushed on later calls */
	protected OutputStream getOutputStream()
    	throws IOException
    {
    	// Later calls flush before returning so earlier bytes go out ahead of new writes.
    	if(_out == null)
    	{
    		_out = new OutputStreamWrapper(RequestHandlerThread.getResponse().getOutputStream());
    	}
    	else
    	{
    		_out.flush();
    	}
    	
    	return _out;
    }    
    
    /**
     * Default content type; subclasses override it.
     */
    public String getContentType()
    {
    	return "text/html";
    }

    /**
     * Escapes text for inclusion in an HTML message.
     */
    private static String escapeHtml(final String text)
    {
    	// A null text becomes the literal "null". '&' is replaced first so the entities added
    	// afterwards are not escaped again; "<a>" becomes "&lt;a&gt;".
    	if(text == null)
    	{
    		return "null";
    	}
    	return text.replace("&", "&amp;")
    		.replace("<", "&lt;")
    		.replace(">", "&gt;")
    		.replace("\"", "&quot;");
    }
    
    private void handleOops(final int code, final String msg)
	{
		try
		{
			// Setting the status fails once the response is committed; the message is still
			// written.
			Servlet.setStatus(response,code);
		}
		catch(IllegalStateException e)
		{
			// Too late...
		}
		response.setContentType(MimeType.TEXT_HTML.toString());
		try
		{
			// Writes msg raw with the platform default charset, without a page wrapper.
			getOutputStream().write(msg.getBytes());
			log.warn(code + ": " + msg);
		}
		catch(IOException e)
		{
	        log.error("Error handling error.  Not delivering error:\n"
	        		+ code + ": " + msg, e);
		}
	}
    
    protected void startRun()
    	throws Exception
    {
    	// doRun's return value is discarded.
    	doRun();
    	log.debug("/startRun");
    }    
    
	protected void handleError(final Throwable t)
	throws IOException, RedirectException
	{
	   	// The URL is escaped because the message is inserted as HTML.
	   	handleError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured processing: <b>" + escapeHtml(url) + "</b>", t);
	}    
	
	protected void handleError(final int code, final String message, final Throwable t)
	throws RedirectException
	{
        if(t != null)
        {
	        log.error("Error delivering: " + url, t);
        }
        else
        {
        	log.error(message);
        }
        
		if(response != null)
		{
			try
			{
				Servlet.setStatus(response,code);
			}catch(IllegalStateException e)
			{
				// Too late...
			}
			response.setContentType(MimeType.TEXT_HTML.toString());
		}
		try
		{
 		    // Builds <error> with <code>, <message> and <stack>, then renders it through
 		    // var/templates/error.xsl with the current user as a parameter.
 		    Document errdoc  = XMLUtil.newDocument();
            Element erre = errdoc.createElement("error");
            errdoc.appendChild(erre);
            Element codee = errdoc.createElement("code");
            erre.appendChild(codee);
            codee.setTextContent("" + code);
            Element msge  = errdoc.createElement("message");
            erre.appendChild(msge);
            // CDATA keeps markup in the message from being parsed as XML.
            msge.appendChild(errdoc.createCDATASection(message));
            Element stacke = errdoc.createElement("stack");
            erre.appendChild(stacke);
            stacke.appendChild(errdoc.createCDATASection(StackUtil.getStackTrace(t)));
            
            URL errTemplate = 
            	ResourceManager.getResource("var/templates/error.xsl");
            XSL xsl = XSL.getXSL(errTemplate);
            Map<String,Object> xslParams = new HashMap<String,Object>();
            xslParams.put("user", Security.getCurrentUser());
            xsl.transform(new DOMSource(errdoc), xslParams, getOutputStream());		    
		}
		catch(Throwable tt)
		{
		    log.warn("Error producing error message from: var/templates/error.xsl",tt);
            // Walks getCause to the deepest cause and logs it beside the top-level failure.
            Throwable cause = tt.getCause();
            if(cause != null)
            {
                while(cause.getCause() != null)
                {
                	cause = cause.getCause();
                }
                log.warn("Cause",cause);
            }

			// Fallback page used when the template cannot be rendered. Only the stack trace is
			// escaped here.
			String msg = "<html>"
				+ "<head>"
				+ "<link rel=\"stylesheet\" href=\"/css/index.css\" type=\"text/css\"/>"
				+ "</head>"
				+ "<body>"
				+ "<b>" + code + "</b>" 
				+ " - " + message
				+  "<br/>"
				+ (t!=null ? "<pre>"+escapeHtml(StackUtil.getStackTrace(t))+"</pre>" : "")
				+  "</body></html>";
			try
			{
				getOutputStream().write(msg.getBytes());
			}
			catch(Throwable ttt)
			{
	            log.warn("Error writing error", ttt);				
			}
        }
        
        if(servlet != null)
        {
        	servlet.onUnexpectedError(t);
        }
	}
	
    /**
     * Lazily creates the writer over the output stream.
     */
    protected Writer getOutputWriter()
    throws IOException
    {
    	if(_outW == null)
    	{
    		// Uses the platform default charset.
    		_outW = new OutputStreamWriter(getOutputStream());
    	}
    	
    	return _outW;
    }
    
    /**
     * Lazily creates the print writer over the output writer.
     */
    protected PrintWriter getOutputPrintWriter()
    throws IOException
    {
    	if(_outPW == null)
    	{
    		_outPW = new PrintWriter(getOutputWriter());
    	}
    	
    	return _outPW;
    }
    
    /**
     * Exceptions propagate out to the error handling of dirtyRun and run.
     */
    protected Object doRun()
    	throws Exception
    {
    	// Placeholder output; subclasses override to write the response. Exceptions propagate to
    	// the error handling of dirtyRun and run.
    	getOutputPrintWriter().println(StackUtil.getStackTrace(new RuntimeException(),2) + ": Override me.");
    	
    	return null;
    }    
}
