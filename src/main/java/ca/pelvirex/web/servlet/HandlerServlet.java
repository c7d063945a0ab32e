/*
 * Serves each request with a RequestHandler borrowed from a pool, where new handlers come from the
 * subclass's createHandler. POST is routed through doGet, so it gets the same host filtering and
 * logging as GET. A static initializer builds the list of error handlers from configuration and
 * always appends a LogErrorHandler at the end. onUnexpectedError passes a Throwable to each of
 * them in list order.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.error.ErrorHandler;
import ca.pelvirex.error.LogErrorHandler;
import ca.pelvirex.java.collection.pool.PoolImpl;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handles HTTPServletRequests using a pool of request handlers, with logging and error handlers.
 * 
 */
public abstract class HandlerServlet extends BasicServlet{
	
	private static final long serialVersionUID = 1L;
	public static final ClassConfigurationEntry CFG_ERROR_HANDLERS = new ClassConfigurationEntry(
			"errorHandler", (Class) null, ErrorHandler.class, "Handlers for servlet errors.");
	
	private final static Logger log = Logger.getLogger(HandlerServlet.class);
	
	private static int count=0;
	
	/**
	 * The pool calls newInstance only when it needs a new handler, so createHandler acts as the
	 * factory and the log shows how many have been built. The number logged is the count before it
	 * is incremented, starting at 0.
	 */
	public class RequestHandlerPool extends PoolImpl {

		@Override
		protected Object newInstance() throws InstantiationException {
			log.debug("Created "+count++ +" handler");
			return createHandler();
		}
		
	}
	
	PoolImpl handlerPool = new RequestHandlerPool();

	/**
	 * Filled once, when the class loads, and shared by all instances of this servlet.
	 */
	protected static List<ErrorHandler> errorHandlers = new ArrayList<ErrorHandler>();
	
	static {		
		// initialize error handlers
		final List<Class<?>> handlerClasses = CFG_ERROR_HANDLERS.getClassValues();
		for(final Class<?> curr: handlerClasses) {
			// Configured handlers marked @Deprecated are skipped with a warning. A handler that
			// fails to construct is logged and left out, so one bad entry does not stop the class
			// from loading.
			if(!curr.isAnnotationPresent(Deprecated.class)){
				try {
					errorHandlers.add((ErrorHandler)ReflectionCache.getCache(curr).construct());
				} catch(final Throwable t) {
					log.warn("Error adding errorHandler: "+curr.getName(), t);
				}
			}else {
				log.warn("Skipping deprecated error handler: "+curr.getName());
			}
		}
		
		// Added after the configured handlers, so the list is never empty and logging always runs
		// last.
		errorHandlers.add(new LogErrorHandler());

		

		if(log.isDebugEnabled()) {
			String msg = "Added error handlers: ";
			for(final ErrorHandler e: errorHandlers) {
				msg += "\n\t"+e.getClass().getName();
			}
			log.debug(msg);
		}
	}
	
	/**
	 * Takes a RequestHandler from the pool, lets it handle this request and returns it to the pool.
	 * @param url 
	 */
	protected void _doGet(final String url, final HttpServletRequest request, final HttpServletResponse response) throws Throwable {

		RequestHandler handler = null;
		try {
			boolean handle = true;
			// Taking a handler and running beforeHandle happen together under this servlet's lock.
			// The request itself is handled outside the lock, so several requests can run at once.
			synchronized (this) {
				handler = (RequestHandler) handlerPool.takeInstance();
				handle = beforeHandle(handler, url, request, response);
			}
			
			// When beforeHandle returns false, no handler runs; the finally block still returns
			// the borrowed handler to the pool.
			if (handle) {
				doHandleRequest(handler, request, response, url);
			}
		} 
		finally {
			// The handler is returned even if handling throws. It stays null only when
			// takeInstance itself failed, and then there is nothing to return.
			if (handler != null) {
				handlerPool.returnInstance(handler);
			}		
		}
	}

	/**
	 * Called to prepare whether or not to handle this request.
	 * 
	 * @param handler may be null
	 * @param url
	 * @param request
	 * @param response
	 * @return
	 */
	protected boolean beforeHandle(final RequestHandler handler, final String url,
			final HttpServletRequest request, final HttpServletResponse response) {
		return true;
	}

	protected void doHandleRequest(final RequestHandler handler, final HttpServletRequest request, final HttpServletResponse response,
			final String url) throws Throwable {
		handler.handleRequest(request, response, url);
	}

	

	protected abstract RequestHandler createHandler();
	
	/**
	 * Final, so subclasses cannot split POST handling away from the checks and logging in doGet.
	 */
	public final void doPost(final HttpServletRequest request,
            final HttpServletResponse response)
        throws ServletException, IOException {
		doGet(request, response);
	}

	public void onUnexpectedError(final Throwable t) {
		log.warn("Unexpected error", t);
		for(final ErrorHandler curr: errorHandlers){
			curr.handle(t);
		}
	}

}
