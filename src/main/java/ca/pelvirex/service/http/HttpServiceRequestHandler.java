/*
 * Serves HTTP requests whose path names a service class, with an optional leading "svc" segment.
 * For each one it either runs a service method with the request parameters, describes the service
 * (as an HTML doc page, as a language binding's output, or as XML), or manages event subscriptions
 * keyed by the caller's remote address. doRun normalizes the path and handles subscribe,
 * unsubscribe and notify itself; every other path goes to doExec, which loads the class and hands
 * off to processServiceSpec. processServiceSpec writes binding output, streams stream-like
 * results, or works out a redirect, and doRun serializes any non-null result it gets back as XML.
 * Failures end in handleError, which either redirects through an "on<ExceptionName>" parameter or
 * writes exception XML.
 */
package ca.pelvirex.service.http;

import ca.pelvirex.java.io.ResultReader;
import ca.pelvirex.java.javadoc.ClassInfo;
import ca.pelvirex.java.javadoc.RuntimeDocManager;
import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ClassSpecCache;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.spec.SecureMethodSpecification;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Service;
import ca.pelvirex.service.ServiceConnectionMethod;
import ca.pelvirex.service.ServiceServiceImpl;
import ca.pelvirex.service.Services;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.QueryParamsParser;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.path.page.PagePathHandler;
import ca.pelvirex.web.servlet.HandlerServlet;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.SecureHandler;
import ca.pelvirex.web.servlet.Servlet;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.web.stream.ResultStream;
import ca.pelvirex.web.stream.ResultStreamer;
import ca.pelvirex.web.stream.ResultWriter;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;
import ca.pelvirex.xml.xsl.XSL;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs per request through doRun and shares the request, response and params fields across all of
 * its helpers; mgr is filled on the first doRun.
 */
public class HttpServiceRequestHandler extends SecureHandler {
	

	private static final String PHP_RES = "var/service/php.xsl";

	/**
	 * XSL resource used both for a single service's HTML doc page and for the listing of all
	 * services.
	 */
	private static final String DOC_XSL_RES = "var/service/doc.xsl";


	/**
	 * Pairs a service specification with its runtime javadoc so the doc XSL can take both as one
	 * object; dumpServiceSpec builds it.
	 */
	public class ServiceInfo {
		public ServiceSpecification spec;
		public ClassInfo javadoc;
		public ServiceInfo(ServiceSpecification spec, ClassInfo classInfo) {
			this.spec = spec;
			this.javadoc = classInfo;
		}
		
	}
	
	private static final Logger log = Logger.getLogger(HttpServiceRequestHandler.class);
	/**
	 * Pool from which service instances are borrowed and returned and from which specifications
	 * are read; null until doRun assigns the shared instance.
	 */
	Services mgr;
	/**
	 * Listeners registered through "subscribe", grouped by client address so that "unsubscribe"
	 * can drop them all at once; static, so the map outlives any single handler.
	 */
	private static Map<String, List<Listener>> subscribersByRemoteAddr = new HashMap<String, List<Listener>>();
	
	/**
	 * Kept in registration order; doExec uses the first binding that accepts the file name, so
	 * that order decides which binding wins.
	 */
	private static List<ServiceLanguageBinding> bindings = new ArrayList<ServiceLanguageBinding>();
	private static Map<ServiceLanguageBinding, File> transformFileByBinding = new HashMap<ServiceLanguageBinding, File>();
	static {
		// Instantiates every class registered as a ServiceLanguageBinding value; a class that
		// fails to construct is logged and skipped, and the others are still registered.
		List<ResourceValue> vals = ResourceValue.loadRegisteredValues(ServiceLanguageBinding.class);
		for (ResourceValue val : vals) {
			try {
				ServiceLanguageBinding inst = (ServiceLanguageBinding) ReflectionCache.getCache(val.getValueAsClass()).construct(true);
				bindings.add(inst);
				log.info("Registered service language binding: " + val.value + " from: " + val);
			} catch (Exception e) {
				log.warn("Error loading language binding: " + val.key, e);
			}
		}
	}

	public HttpServiceRequestHandler(HandlerServlet servlet) {
		super(servlet);
	}

	/**
	 * Turns the request params into arguments for mSpec, borrows a service instance, invokes the
	 * method on it and returns the method's result unchanged.
	 */
	private Object execServiceMethod(Class<? extends Service> serviceClass, MethodSpecification mSpec)	throws IllegalArgumentException, IllegalAccessException,
			Throwable {

		QueryParamsParser paramsParser = new QueryParamsParser();
		paramsParser.provideMissingPrimatives();

		ArgumentContext ctx = paramsParser.parse(mSpec, params);

		Service service = null;
		try {
			service = mgr.takeService(serviceClass);
			return mSpec.invoke(service, ctx);
		} finally {
			// service stays null if takeService threw, so only an instance that was actually taken
			// is returned to the pool, and this happens even when invoke throws.
			if (service != null)
				mgr.returnService(service);
		}
	}

	/**
	 * Before writing an error document, looks for a redirect target named after the exception: for
	 * java.io.FileNotFoundException it tries onjava.io.FileNotFoundException, then
	 * onFileNotFoundException, then onFileNotFound.
	 */
	@Override
	protected void handleError(int code, String message, Throwable t)
			throws RedirectException {

		try {
			log.warn("User generated exception", t);
			// first check for redirect on.
			if (request != null) {
				String ref = request.getHeader("Referer");
				URL refURL = null;
				if (ref != null) {
					refURL = new URL(ref);
				}

				String on = null;
				if (t != null) {

					on = request
							.getParameter("on" + t.getClass().getName());
					if (on == null) {
						on = request.getParameter("on"
								+ t.getClass().getSimpleName());
					}
					if (on == null
							&& t.getClass().getSimpleName()
									.contains("Exception")) {
						on = request.getParameter("on"
								+ t.getClass().getSimpleName().replace(
										"Exception", ""));
					}

					if (on != null) {

						URL dest = null;
						// A value containing "://" is used as is; a relative value is resolved
						// against the Referer, and without a Referer the code falls through to the
						// XML dump.
						if (on.contains("://")) {
							dest = new URL(on);
						} else {
							if (refURL != null) {
								dest = new URL(refURL, on);
							} else {
								log.warn("Relative url given (" + on
										+ "), but no referrer.  Dumping exception directly");
							}
						}

						if (dest != null) {
							log.debug("Exception handler provided for: "
									+ t.getClass().getName()
									+ ".  Redirecting to: " + dest);
							// The RedirectException is not an IOException, so it escapes this
							// method to the caller instead of being swallowed below.
							throw new RedirectException(dest.toString());
						}
					}
				}
			}

			log.debug("Dumping exception XML");
			// dump xml
			try {
				// A status that cannot be set is ignored so that the exception XML is still
				// written.
				Servlet.setStatus(response, code);
			} catch (IllegalStateException ise) {
			}
			response.setContentType(CONTENT_TYPE_XML);
			getOutputPrintWriter().println(getExceptionXML(t));

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds an exception element with a type attribute and two children: a message CDATA padded
	 * with newlines, and a stack CDATA.
	 */
	private String getExceptionXML(Throwable t) {
		DocumentImpl rDoc = new DocumentImpl();
		Element rootE = rDoc.createElement("exception");
		rDoc.appendChild(rootE);

		rootE.setAttribute("type", t.getClass().getName());
		Element mE = rDoc.createElement("message");
		rootE.appendChild(mE);
		CDATASection mcd = rDoc.createCDATASection("\n" + t.getMessage()
				+ "\n");
		mE.appendChild(mcd);

		Element stackE = rDoc.createElement("stack");
		rootE.appendChild(stackE);
		String[] split = StackUtil.getStackTrace(t, 10).split("\n");
		String lines = "";
		// Keeps at most 10 stack lines, each indented four spaces; a trace of 15 lines gives 10
		// lines followed by "    ...".
		int count = 0;
		for (String line : split) {
			if (count == 10) {
				lines += "\n    ...";
				break;
			}
			lines += "\n    " + line;
			count++;
		}
		CDATASection scd = rDoc.createCDATASection(lines);
		stackE.appendChild(scd);

		String result = XMLUtil.documentToString(rDoc);
		if (log.isDebugEnabled()) 
			log.debug("exception xml: " + result);
		return result;
	}

	/**
	 * Converts the result into XML under a root "result" element and writes it to the output print
	 * writer as UTF-8, indented by two, with no XML declaration; a null result writes an empty
	 * "<result/>".
	 */
	private void returnResult(Object result, Object name) throws IOException,
			TransformerException {

		StringWriter strOut = null;

		try {
			if (result != null) {

				Document outDoc = XMLUtil.newDocument();
				Element resultE = outDoc.createElement("result");
				outDoc.appendChild(resultE);

				new ClassTransformer(result).to(outDoc, resultE);

				OutputFormat of = new OutputFormat();
				of.setEncoding("utf-8");
				of.setIndent(2);
				of.setIndenting(true);
				of.setOmitXMLDeclaration(true);

				XMLSerializer serializer = new XMLSerializer(new BufferedWriter(
						getOutputPrintWriter()), of);

				try {
					serializer.asDOMSerializer();
					serializer.serialize(outDoc);
				} catch (IOException e) {
					// Wraps the serializer's IOException so that callers only see
					// TransformerException.
					throw new TransformerException(
							"Error serializing document", e);
				}
			} else {
				getOutputPrintWriter().println("<result/>");
			}
		} finally {

			if (strOut != null) {
				String xml = "" + strOut;
				
				PagePathHandler.recordXML(url, "service:" + name, xml);
				getOutputStream().write(xml.getBytes());
			}

		}

	}

	@Override
	protected Object doRun() throws Exception {

		if (mgr == null) {

			mgr = Services.getInstance();
		}

		try {

			String fileName = request.getRequestURI();

			// Strips leading slashes and then an "svc" prefix, so "/svc/com.x.Foo.bar()" becomes
			// "com.x.Foo.bar()".
			while (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}

			if (fileName.startsWith("svc")) {
				fileName = fileName.substring(3);
			}

			while (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}

			Object result = null;
			if (fileName.length() == 0) {
				dumpServiceListing(null);
			} else {

				// FIXME this is a very ugly meaning for "path" as used in doExec
				int pos = fileName.lastIndexOf("/");
				String path = null;
				if (pos > 0) {
					int pos2 = fileName.indexOf("/");
					if (pos2 > -1 && pos != pos2) {
						path = fileName.substring(pos2 + 1, pos);
					} else {
						path = fileName.substring(0, pos);
					}
					fileName = fileName.substring(pos + 1);
				}
				if (fileName.equals("subscribe")) {
					// subscribe to events at user's address
					String xml = params.getString("listener");
					Class<?> type = params.getAsClass("listener_type");
					if (type == null || !Listener.class.isAssignableFrom(type))
						throw new IllegalArgumentException("Not a listener type: " + type);
					Listener listener = (Listener) new ClassTransformer(type).from(xml);
					addSubscriberAt(request.getRemoteAddr(), listener);
				} else if (fileName.equals("unsubscribe")) {
					removeSubscribersAt(request.getRemoteAddr());
				} else if (fileName.equals("notify")) {
					// Rebuilds the notifier, which must be a Service type, and the event from XML,
					// then delivers them to the local listener stored under listener_key; an
					// unknown key is only logged.
					long listenerKey = params.getLong("listener_key");
					String xml = params.getString("notifier");
					Class<?> type = params.getAsClass("notifier_type");
					if (type == null || !Service.class.isAssignableFrom(type))
						throw new IllegalArgumentException("Not a service type: " + type);
					Object notifier = new ClassTransformer(type).from(xml);
					xml = params.getString("event");
					type = params.getAsClass("event_type");
					if (type == null || !Event.class.isAssignableFrom(type))
						throw new IllegalArgumentException("Not an event type: " + type);
					Event event = (Event) new ClassTransformer(type).from(xml);
					
					// trigger local listener @ listenerKey
					Listener listener = ServiceConnectionMethod.getListenerForStubKey(listenerKey);
					if (listener != null) {
						listener.onEvent(notifier, event);
					} else {
						log.warn("Forgotten listener for key: " + listenerKey);
						log.debug("Unhandled event: " + event);
					}
				} else {
					result = doExec(fileName, path);
				}
			}

			// Only doExec can set result; the listing and subscription branches leave it null, so
			// nothing more is written for them here.
			if (result != null) {

				if (response == null)
					throw new RuntimeException("Internal error");
				response.setContentType(CONTENT_TYPE_XML);
				returnResult(result, fileName);
			}

		} catch (RedirectException e) {

			// XMLHttpRequest callers get the sendRedirect overload that takes an explicit status
			// code; other callers get the plain redirect.
			if (!isFromJavascript()) {
				Servlet.sendRedirect(response, e.url);
			} else {
				Servlet.sendRedirect(response, e.url, 285);
			}
		} catch (PermissionDeniedException e) {
			// Rethrown so that denied access reaches doRun's caller instead of being turned into
			// error XML.
			throw e;
		} catch (Throwable t) {
			log.error("Error occured servicing request", t);
			String err = t.getMessage() == null ? "Error occured servicing request" : t.getMessage();

			int code = 500;
			// FileNotFoundException (which doExec throws for unknown classes requested by
			// non-browsers) and ClassNotFoundException map to 404; everything else maps to 500.
			if (t instanceof FileNotFoundException || t instanceof ClassNotFoundException) {
				code = 404;
			}

			handleError(code, err, t);

		}

		log.debug("/doRun");
		return null;
	}

	/**
	 * Logs every request header at info level with Cookie and Authorization masked, then returns
	 * true only when X-Requested-With equals XMLHttpRequest. It reads the request from
	 * RequestHandlerThread rather than from the field.
	 */
	private boolean isFromJavascript() {
		HttpServletRequest r = RequestHandlerThread.getRequest();
		String msg = "headers:\n";
		Enumeration headerNames = r.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String h = "" + headerNames.nextElement();
			String hv = h.equalsIgnoreCase("Cookie") || h.equalsIgnoreCase("Authorization") ? "(not shown)" : r.getHeader(h);
			msg += "\t" + h + ":" + hv + "\n";
		}
		log.info(msg);
		String requestedWith = r.getHeader("X-Requested-With");
		return "XMLHttpRequest".equals(requestedWith);
	}

	private Object doExec(String fileName, String path) throws Throwable {
		Object result = null;
		
		try {
			String methodSig = null;
			Class<? extends Service> serviceClass = null;
			
			String className = fileName;
			// Splits the class name from the method signature at the last dot before the last "(":
			// "com.x.Foo.bar(int).js" gives class "com.x.Foo" and signature "bar(int).js", and the
			// trailing ".js" is then cut because its dot follows the ")". Dots inside the
			// arguments, as in "bar(java.lang.String)", precede the ")" and are kept.
			int pos = className.lastIndexOf("(");

			if (pos > -1) {
				
				String beforeArgs = className.substring(0, pos);
				pos = beforeArgs.lastIndexOf(".");
				methodSig = className.substring(pos + 1);
				className = className.substring(0, pos);
				pos = methodSig.lastIndexOf(")");

				int pos2 = methodSig.lastIndexOf(".");
				if (pos2 > pos) {
					// trim off crap outside the method signature
					methodSig = methodSig.substring(0, pos2);
				}
			}
			
			boolean notFound = false;
			
			try {
				serviceClass = (Class<? extends Service>) Class.forName(className);
			} catch (ClassNotFoundException e) {
				// On failure, retries without the last dotted segment, so "com.x.Foo.js" loads
				// "com.x.Foo".
				int pos2 = className.lastIndexOf(".");
				if (pos2 != -1) {
					String tryClassName = className.substring(0, pos2);
					try {
						serviceClass = (Class<? extends Service>) Class.forName(tryClassName);
					} catch (ClassNotFoundException e1) {
						notFound = true;
					}
				} else {
					notFound = true;
				}
			}
		
			if (notFound) {
				// Callers whose User-Agent contains Mozilla get the HTML listing with a 404
				// status; other callers get a FileNotFoundException, which doRun also turns into a
				// 404.
				if (isBrowser()) {
					String msg = null;
					if (fileName.trim().length() > 0)
						msg = "Class not found: " + fileName;
					
					dumpServiceListing(msg);
					return null;
				} else {
					throw new FileNotFoundException(	"Could not find class: " + className
										+ " as indicated in javascript method request: "
										+ fileName + "\nExpected /svc/[class]#[methodsig]"
					);
				}
			} else {
				
				// see if we are handling javascript request for the service page
				ServiceLanguageBinding b = null;
				for (ServiceLanguageBinding tryThis : bindings) {
					if (tryThis.accepts(fileName)) {
						b = tryThis;
						break;
					}
				}

				// A "type" or "class" path describes the class itself: with no binding the
				// ClassSpecification is returned for XML output, otherwise the binding writes it
				// and null is returned.
				if (path != null && (path.startsWith("type") || path.startsWith("class"))) {
					ClassSpecification spec = ClassSpecCache.getSpecification(serviceClass);
					if (b == null)
						return spec;
					b.dumpType(spec, response, getOutputStream());
					return result;
				} else {
					result = processServiceSpec(serviceClass, methodSig, b);
				}
			}

			
		} catch (ClassNotFoundException t) {
			throw t;
		}		
	
		return result;
	}
	
	/**
	 * The signature comes from the URL, else from the "method" parameter, else from "exec". With
	 * no signature the service is described; with one it is either written by the binding or
	 * invoked.
	 */
	private Object processServiceSpec(Class<? extends Service> serviceClass, String methodSig, ServiceLanguageBinding b)
			throws Throwable {
		if (methodSig == null) {
			methodSig = params.getString("method", params.getString("exec", null));
		}

		if (methodSig != null) {
			// Decodes URL-encoded brackets so that array signatures such as "foo(int[])" can be
			// matched.
			methodSig = methodSig.replace("%5B", "[");
			methodSig = methodSig.replace("%5D", "]");
		}

		Object result = null;
		ServiceSpecification spec;
		try {
			spec = mgr.getServiceSpecification(serviceClass);
		} catch (PermissionDeniedException e) {
			throw e;
		}
		
		if (methodSig == null) {
			
			if (b != null) {

				// set Last-Modified from the location the class was loaded from
				String fileName = serviceClass.getName().replace(".", "/") + ".class";
				URL res = serviceClass.getClassLoader().getResource(fileName);

				if (res.toString().startsWith("file:/")) {

					File resFile = new File(res.getPath());
					if (resFile.exists()) {

						long classLastMod = resFile.lastModified();
						response.setHeader("Last-Modified", classLastMod + "");
						
					}
					
				} else if (res.toString().startsWith("jar:file:/")) {
					
					File resFile = new File(res.getPath());
					if (resFile.exists()) {

						long classLastMod = resFile.lastModified();
						response.setHeader("Last-Modified", classLastMod + "");
					}
					
				}

				response.setContentType(b.getContentType());
				b.dumpService(spec, response, getOutputStream());
				return null;
			} else {
				// With no binding and no method, browsers get the HTML doc page and other callers
				// get the specification returned for XML output.
				if (isBrowser()) {
					dumpServiceSpec(spec);
					return null;
				} else {
					// return the service spec pojo
					return spec;
				}
			}

		} else {

			SecureMethodSpecification mSpec;
			
			//get the method specification
			try {
				// An unknown signature shows up as an IllegalArgumentException.
				mSpec = spec.getMethodSpecBySig(methodSig);
			} catch (IllegalArgumentException e) {
				
				if (b != null) {
					// Lists each method's simple signature, adding the full signature after "or"
					// when the two differ, and sends the list through the binding with a 404
					// status.
					String specMsg = "Valid method signatures:";
					for (MethodSpecification currSpec : spec.getMethodSpecs()) {
						specMsg += "\n\t" + currSpec.getSimpleSignature();
						if (!currSpec.getSignature().equals(currSpec.getSimpleSignature()))
							specMsg += " or " + currSpec.getSignature();
						specMsg += "<br/>";
					}
					String msg = "Could not find method: " + methodSig	+ " in class: " + serviceClass.getName() + "\n" + specMsg;
					b.dumpError(response, msg, getOutputStream(), 404);
					return null;
				} else {
					
					// Without a binding, users who may edit the service are redirected to a page
					// for creating the missing method; all other users get the exception.
					if (canEditService(serviceClass)) {
						throw new RedirectException(getRedirectToCreateURL(e.getMessage(), serviceClass, methodSig));
					}
					throw e;
				}
			}
			
			

			// With a binding, a named method is only described by the binding and is never
			// invoked.
			if (b != null) {
				b.dumpServiceMethod(spec, mSpec, response, getOutputStream());
				return null;
			}

			// handle exec
			String ref = null;
			// The redirect target is the "redirect" parameter; for a non-XMLHttpRequest POST
			// without one it is the Referer, so a plain form post returns to its page.
			ref = params.getString("redirect", null);
			String requester = request.getHeader("X-Requested-With");
			if ((requester == null || !requester.equals("XMLHttpRequest")) && ref == null && request.getMethod().equals("POST")) {
				ref = request.getHeader("Referer");
			}
			try {
				result = execServiceMethod(serviceClass, mSpec);
				if (result instanceof File) {
					File file = (File) result;

					// A directory is not streamed; it falls through to the redirect or return
					// logic below.
					if (!file.isDirectory()) {

						String type;
						try {
							// The MIME type falls back to text/plain when it cannot be determined.
							type = MimeTypeManager.getMimeTypeFor(file).toString();
						} catch (CouldNotDivineMimeTypeException e) {
							log.warn("Error resolving content type for: "
									+ file.getAbsolutePath(), e);
							type = "text/plain";
						}
						response.setContentType(type);
						String filename = file.getName();

						if (isIE(request)) {
							response
									.addHeader("Content-Disposition",
											"attachment; filename=\""
													+ filename + "\"");
							response.addHeader("Pragma", "no-cache");
						} else {
							response.addHeader("Content-Disposition",
									"inline; filename=\"" + filename + "\"");
							response
									.addHeader("Cache-Control",
											"must-revalidate, post-check=0, pre-check=0");
							response.addHeader("Pragma", "public");
						}
						response.addHeader("Content-Length", "" + file.length());

						copy(new FileInputStream(file), getOutputStream());

						return null;
					}
				} else if (result instanceof ResultStream){
					// Each stream-like result from here on writes its body directly and returns
					// null, so doRun adds no XML after it.
					ResultStream rr = (ResultStream)result;
					response.setContentType(rr.getMimeType().toString());
					String filename = rr.getSuggestedFileName();
					if (filename != null)
						response.addHeader("Content-Disposition", "filename=\"" + filename + "\"");
					copy(rr, getOutputStream());
					return null;
					

				} else if (result instanceof InputStream) {
					log.info("Reading InputStream result...");
					// A raw InputStream carries no metadata of its own, so its content type and
					// file name are taken from the request params.
					if (params.getContentType() != null)
						response.setContentType(params.getContentType().toString());
					String filename = params.getFileName();
					if (filename != null)
						response.addHeader("Content-Disposition", "filename=\"" + filename + "\"");
					copy((InputStream) result, getOutputStream());
					log.info("Read.");
					return null;
				} else if (result instanceof ResultReader) {
					ResultReader rr = (ResultReader)result;
					response.setContentType(rr.getMimeType().toString());
					String filename = rr.getSuggestedFileName();
					if (filename != null)
						response.addHeader("Content-Disposition", "filename=\"" + filename + "\"");
					copy(rr, getOutputWriter());
					return null;
				} else if (result instanceof Reader){
					// A plain Reader is copied with no content type set, and the output writer is
					// closed afterwards.
					copy((Reader)result, getOutputWriter());
					return null;
				} else if (result instanceof ResultStreamer) {
					ResultStreamer streamer = (ResultStreamer) result;

					if (streamer == null) {
						throw new IOException("No data");
					} else {
						response.setContentType(streamer.getContentType());
						String filename = streamer.getFilename();
						if (filename != null)
							response.addHeader("Content-Disposition",	"filename=\"" + filename + "\"");
						// Writes to the response's own output stream rather than through
						// getOutputStream.
						streamer.stream(response.getOutputStream(), null, params);
						return null;
					}
				} else if (result instanceof ResultWriter) {
					ResultWriter streamer = (ResultWriter) result;
					
					response.setContentType(streamer.getContentType());
					String filename = streamer.getFilename();
					if (filename != null)
						response.addHeader("Content-Disposition",	"filename=\"" + filename + "\"");
					streamer.write(getOutputPrintWriter(), null, params);
					return null;
				}

			} catch (RedirectException e) {
				// A redirect raised by the service goes back up to doRun for JavaScript callers;
				// for other callers it replaces any target chosen above.
				if (isFromJavascript()) {
					throw e;
				}
				ref = e.url;
			} catch (Exception e) {
				// Looks for an on<ExceptionName> parameter along the exception's class hierarchy;
				// when none is found the exception is rethrown.
				String handlerURL = getHandlerURL(e, e.getClass(), params);
				if (handlerURL == null) {
					// throw up the exception for the container
					log.warn("Unhandled exception " + e.getClass().getName(), e);
					throw e;
				}
				ref = handlerURL;
			}

			// resolved any variables found above
			if (ref != null) {
				// Replaces bracketed values in the query, for example
				// "page?id=[result/id]&n=[params/name]", whether the target came from a parameter,
				// the Referer or a handler.
				int pos = ref.indexOf("?");
				if (pos > -1) {
					// see if there's a substitution
					if (ref.contains("[")) {
						// see if it's in the params
						String[] rparams = ref.split("&");
						for (int i = 0; i < rparams.length; i++) {
							String[] pair = rparams[i].split("=");
							if (pair.length > 1) {
								// see if substitution found
								String val = pair[1];
								if (val.contains("[") && val.contains("]")) {

									// find the subsituted var
									String fieldPath = val.substring(1, val.length() - 1);

									if (fieldPath.startsWith("result/") && result != null) {
										// substitute the result

										fieldPath = fieldPath.substring(	"result/".length());
										String subbed = "[result/" + fieldPath	+ "]";
										// substitute result value
										try {
											ClassSpecification rSpec = new ClassSpecification(result	.getClass());

											// Only a single field name works; a nested path, or
											// any other error in reading the field, ends in the
											// catch, which removes the placeholder.
											if (fieldPath.contains("/")) {
												throw new NotImplementedException("multiple field parsing is not yet implemented.");
											}
											ClassMapping m = JSQLMappings.getMappingQuiet(result.getClass());
											FieldMapping f = m.getFieldMapping(fieldPath);
											String toSub = "" + f.get(result);
											ref = ref.replace(subbed, toSub);
											log.info("Substituted: " + toSub	+ " for: " + subbed);

										} catch (Throwable t) {
											log.error("Not substituting " + fieldPath + " in " +ref+ " due to error.  Returning null.", t);
											ref = ref.replace(subbed, "");
										}
									} else if (fieldPath.startsWith("params/")){

										String pName = fieldPath.substring( "params/".length());
										String subbed = params	.getString(pName);

										ref = ref.replace("[" + fieldPath + "]",subbed);

									} else if (fieldPath.startsWith("session/")) {
										String pName = fieldPath.substring("session/".length());
										// An absent session attribute is substituted as the text
										// "null".
										String subbed = "" + params.getSession().getAttribute(pName);
										ref = ref.replace("[" + fieldPath + "]",subbed);
									} else {
										log.warn("Unhandled substitution: " + pair[0]	+ "=" + pair[1] + "\nin url: " + ref	+ "\nValid prefixes are result,param,session");
									}
								}
							}
						}
					}
				}
				if (ref.startsWith("[ref]") || ref.startsWith("?")) {
					if (ref.startsWith("[ref]"))
						ref = ref.substring(5);
					String referer = request.getHeader("Referer");
					int rpos = referer.indexOf("?");
					if (rpos > -1)
						referer = referer.substring(0, rpos);
					if (ref.startsWith("?")) {
						// just replace query string on referer
						ref = referer + ref;
					} else {
						// replace last element in referer
						URL refURL = new URL(referer);
						ref = new URL(refURL, ref).toString();
					}
				}

				Servlet.sendRedirect(RequestHandlerThread.getResponse(), ref);
			} else if (result == null) {
				response.setContentType(CONTENT_TYPE_XML);
				returnResult(null, methodSig);
			}


		}
		
		return result;
	}

	private boolean isIE(HttpServletRequest req) {
		// MSIE
		String ua = req.getHeader("User-Agent");

		return ua != null && ua.toUpperCase().contains("MSIE");
	}

	/**
	 * Checks on<SimpleName> for each class from the exception's own class up to Throwable:
	 * FileNotFoundException tries onFileNotFoundException, onIOException, onException and then
	 * onThrowable. Unlike handleError, it never drops the "Exception" suffix.
	 */
	private String getHandlerURL(Exception e, Class<?> eClass,
			QueryParams params) throws WebException {
		String handlerParamName = "on" + eClass.getSimpleName();
		if (params.hasParam(handlerParamName)) {
			String handlerURL = params.getString(handlerParamName);
			log.info(e.getClass().getName() + " occured with "
					+ handlerParamName + " redirect to: " + handlerURL);
			return handlerURL;
		} else {
			Class<?> next = eClass.getSuperclass();
			if (next != null && !next.equals(Object.class)) {
				return getHandlerURL(e, next, params);
			} else {
				return null;
			}
		}
	}

	private static final String CONTENT_TYPE_XML = "application/xml; charset=UTF-8";

	/**
	 * Permission is asserted before anything is written. The page is then rendered as HTML through
	 * the doc XSL, with the current user passed as "user".
	 */
	private void dumpServiceSpec(ServiceSpecification spec)	throws IOException {

		spec.assertPermission();
			

			try {

				List<ClassInfo> infos = new ArrayList<ClassInfo>();

				URL resURL = ResourceManager.getResource(HttpServiceRequestHandler.DOC_XSL_RES);
				if (resURL == null)
					throw new FileNotFoundException("Expected resource: " + HttpServiceRequestHandler.DOC_XSL_RES);

				XSL xsl = XSL.getXSL(resURL);
				response.setContentType("text/html");
				Map<String, Object> xslparams = new HashMap<String, Object>();

				xslparams.put("user", Security.getCurrentUser());

				ServiceInfo info = new ServiceInfo(
						spec,
						RuntimeDocManager.getClassInfo(spec.getName())
				);

				xsl.transform(info, xslparams, getOutputStream());

			} catch (Exception e) {
				log.warn("Error transforming", e);

				// On failure it sets status 500 if it still can, writes the exception as XML, and
				// then appends a plain-text note.
				try {
					Servlet.setStatus(response, 500);
				} catch (IllegalStateException ise) {
				}
				response.setContentType(CONTENT_TYPE_XML);
				try {
					new ClassTransformer(e).to(getOutputStream());
				} catch (TransformerError e1) {
					log.warn("Error dumping error", e1);
				}

				getOutputStream().write("Error transforming, see log.".getBytes());
			}
	}

	/**
	 * A non-null msg sets status 404 and is passed to the XSL as "message".
	 */
	private void dumpServiceListing(String msg) throws IOException {
		if (msg != null)
			Servlet.setStatus(response, 404);

		PrintWriter out = getOutputPrintWriter();

		List<ServiceSpecification> specs = Services.getInstance().getServiceSpecifications();

			try {
				List<ClassInfo> infos = new ArrayList<ClassInfo>();

				URL res = ResourceManager.getResource(DOC_XSL_RES);
				XSL xsl = XSL.getXSL(res);

				// Loads the javadoc for every registered service and wraps the transformer's XML
				// in a listing element for the XSL.
				for (ServiceSpecification spec : specs) {
					ClassInfo info = RuntimeDocManager.getClassInfo(spec.getName());
					infos.add(info);
				}
				Map<String, Object> params = new HashMap<String, Object>();
				if (msg != null)
					params.put("message", msg);
				
				params.put("user", Security.getCurrentUser());

				String xml = new ClassTransformer(infos).toString(true);

				response.setContentType("text/html");

				xsl.transform(new StringReader("<listing>" + xml + "</listing>"), params, out);

				out.flush();
			} catch (Exception e) {
				// Fallback output: the stack trace, then each service name followed by a br tag.
				e.printStackTrace(out);
				for (ServiceSpecification spec : specs) {
					out.println(spec.getName() + "<br/>");
				}
			}
			

	}

	/**
	 * True when the User-Agent contains "MOZILLA", ignoring case; this decides between HTML pages
	 * and exceptions or specification objects.
	 */
	private boolean isBrowser() {
		HttpServletRequest req = RequestHandlerThread.getRequest();

		String ua = req.getHeader("User-Agent");

		return ua != null && ua.toUpperCase().contains(
				"MOZILLA");

	}

	/**
	 * Unsubscribes every listener stored for the address from the MessageBus and then drops the
	 * entry; an unknown address only gets logged.
	 */
	private void removeSubscribersAt(String remoteAddr) {
		// look up remote addr
		List<Listener> listeners = subscribersByRemoteAddr.get(remoteAddr);
		if (listeners != null) {
			for (Listener listener : listeners) {
				MessageBus.unsubscribe(listener);
			}
		}
		subscribersByRemoteAddr.remove(remoteAddr);
		log.info("Unsubscribed all at: " + remoteAddr);
	}

	/**
	 * The list for an address is created on its first subscription; there is no duplicate check
	 * here, so the same listener can be added twice.
	 */
	private void addSubscriberAt(String remoteAddr, Listener lis) {

		List<Listener> listeners = subscribersByRemoteAddr.get(remoteAddr);
		if (listeners == null) {
			listeners = new ArrayList<Listener>();
			subscribersByRemoteAddr.put(remoteAddr, listeners);
		}
		listeners.add(lis);
		log.info("Subscribed all for: " + remoteAddr);

		MessageBus.subscribe(lis);
	}
	
	/**
	 * True only when the current user holds PERM_EDIT, the service page exists under the HTML
	 * base, and a source file can be found for the class.
	 */
	public static boolean canEditService(Class<?> serviceClass) {
		if (Security.getCurrentUser().hasPermission(LocalServices.PERM_EDIT)) {
			
			File servicePage = new File(ServletRunner.htmlBase() + "/admin/dev/service.page");
			if (servicePage.exists()) {
				
				try {
					
					ServiceServiceImpl.getSourceFileForServiceClass(serviceClass);
					return true;
					
				} catch (FileNotFoundException e) {
					// ignore
				}
			} else {
				log.warn("Can't edit as service page not found: " + servicePage.getAbsolutePath());
			}
		} else {
			log.warn("Can't edit, permission denied.");
		}
		
		return false;
		
	}
	
	/**
	 * Lists each request parameter that is not a "_type" companion as paramN, adding paramN_type
	 * from its companion: parameters a, a_type=int and b give
	 * "&param0=a&param0_type=int&param1=b". The order follows the map's key iteration.
	 */
	public static String getRedirectToCreateURL(String failMsg, Class<?> serviceClass, String methodSig) {

		log.warn(failMsg + "\nRedirecting to create...");
		//redirect to create method op on service page
		String paramStr = "";
		int count = 0;
		Map<String, String[]> paramMap = RequestHandlerThread.getParams().getParams();

		for (String name : paramMap.keySet()) {
			if (!name.endsWith("_type")) {
				paramStr += "&param" + count + "=" + name;
				String[] currType = paramMap.get(name + "_type");
				if (currType != null) {
					paramStr += "&param" + count + "_type=" + currType[0];
				}
				count++;
			}

		}
		return ("/admin/dev/service.page?op=createMethod&service=" + 
				serviceClass.getName() + "&sig=" + methodSig + paramStr);
	}
	
	private void copy(Reader src, Writer dest) throws IOException {
		copy(src, dest, true);
	}
	
	/**
	 * Copies through a buffer of 10240 chars and returns the number of chars copied. It always
	 * closes the reader but closes the writer only when closeOut is set.
	 */
	private long copy(Reader src, Writer dest, boolean closeOut) throws IOException {

		BufferedReader in = new BufferedReader(src);

		if (in == null)
			return 0;

		BufferedWriter out = new BufferedWriter(dest);

		char[] buff = new char[1024 * 10];
		int numRead = in.read(buff);

		long totalRead = 0;

		while (numRead > -1) {
			out.write(buff, 0, numRead);
			totalRead += numRead;
			numRead = in.read(buff);
		}
		out.flush();
		in.close();
		if (closeOut) {
			out.close();
		}

		return totalRead;
	}
	
	/**
	 * Copies through a buffer of 10240 bytes, flushing after each chunk so data reaches the client
	 * as it is read. It closes the input but leaves the output open, and returns the number of
	 * bytes copied.
	 */
	public long copy(InputStream in, OutputStream out) throws IOException {
		in = new BufferedInputStream(in);
		byte[] buff = new byte[1024 * 10];
		int numRead = in.read(buff);
		int tot = 0;
		while (numRead > -1) {
			out.write(buff, 0, numRead);
			out.flush();
			tot += numRead;
			numRead = in.read(buff);
		}
		in.close();

		return tot;
	}


}
