/*
 * Replaces each svc element in a page's XML with the rendered result of a service call. The sig
 * (or exec) attribute is split into a service class and method signature. catch or on descendants
 * map exception names to templates. The method is invoked through LocalServices with arguments
 * parsed from the current query parameters plus the element's descendants. The return value, or a
 * caught exception, is wrapped in a new document whose root is named by op or by the method. That
 * document is transformed by the service's own stylesheet, an href stylesheet or the calling
 * stylesheet, and the output nodes take the svc element's place. getServiceXSL finds or generates
 * the per-service stylesheet.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Service;
import ca.pelvirex.service.http.HttpServiceRequestHandler;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.QueryParamsParser;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.path.service.ServiceUtil;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xsl.RenderContext;

public class ServiceTagProcessor extends DOMTagProcessor {

	/**
	 * Pairs an exception name from a catch element with the op template that renders it.
	 */
	public static class Catcher {
		public String exceptName;
		public String op;
		public String msg;

		public Catcher() {
			
		}
		
		public Catcher(String exceptName, String op) {
			this.exceptName = exceptName;
			this.op = op;
		}
	}

	private static final Logger log = Logger.getLogger(ServiceTagProcessor.class);

	public ServiceTagProcessor() {
		// Binds this processor to the svc tag name.
		super("svc");
	}

	@Override
	public void postProcess(final Element curr, final XSL sourceXSL, final Map<String, Object> templateParams,
			final String inputXML) throws Exception, Throwable {
		if (log.isDebugEnabled()) {
			log.debug("Processing service request:\n" + XMLUtil.elementToString(curr));
		}

		String sig = curr.getAttribute("sig");
		if (sig == null || sig.isEmpty()) {
			sig = curr.getAttribute("exec");
		}

		if (sig == null || sig.isEmpty()) {
			throw new SpecificationException("expected sig as element of &lt;svc");
		}

		// A signature without parentheses gets "()" appended, e.g. "a.b.Mail.send" becomes
		// "a.b.Mail.send()".
		int pos = sig.indexOf("(");

		if (pos == -1) {
			sig += "()";
			pos = sig.indexOf("(");
		}

		// The last dot before the parenthesis separates class from method, so dots in argument
		// types don't count. For example, "a.b.Mail.send(java.lang.String)" gives class "a.b.Mail"
		// and method "send(java.lang.String)".
		pos = sig.substring(0, pos).lastIndexOf(".");
		if (pos == -1) {
			throw new SpecificationException("Could not find class name in signature: " + sig);
		}

		final String className = sig.substring(0, pos);
		final String methodSig = sig.substring(pos + 1);

		Class<? extends Service> serviceClass;
		try {
			serviceClass = (Class<? extends Service>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			// An unknown class is logged together with every known service class, then rethrown.
			String svcClasses = "";
			for (ServiceSpecification spec : LocalServices.getInstance().listServices()) {
				svcClasses += "\n  " + spec.getServiceClassAsString();
			}
			log.warn("Could not find service class: " + className + "\n" + "known service classes: " + svcClasses);
			throw e;
		}

		Map<String, Catcher> catcherByExceptName = null;
		// getElementsByTagName searches all descendants; on elements are used only when there are
		// no catch elements.
		NodeList catchElems = curr.getElementsByTagName("catch");
		if (catchElems.getLength() == 0) {
			catchElems = curr.getElementsByTagName("on");
		}
		pos = 0;
		if (catchElems.getLength() > 0) {
			catcherByExceptName = new HashMap<String, Catcher>();
			while (pos < catchElems.getLength()) {
				Element catchElem = (Element) catchElems.item(pos++);
				String exceptName = catchElem.getAttribute("exception");
				if (exceptName == null || exceptName.length() == 0) {
					exceptName = catchElem.getAttribute("except");
				}
				if (exceptName == null || exceptName.length() == 0) {
					log.warn("Expected exception attribute in catch." + "\n block: "
							+ XMLUtil.elementToString(catchElem) + "\n within: " + sourceXSL.getSourceKey());
				} else {
					String op = catchElem.getAttribute("op");
					if (op == null) {
						log.warn("Expected op attribute in catch." + "\n block: " + XMLUtil.elementToString(catchElem)
								+ "\n within: " + sourceXSL.getSourceKey());
					} else {
						// The calling stylesheet gets a template for op when it lacks one, so a
						// caught exception has somewhere to render.
						if (!sourceXSL.hasTemplateMatching(op)) {
							sourceXSL.createTemplateMatching(op,
									"Catch handler\n method: " + sig + "\n exception: " + exceptName);
						}
						Catcher catcher = new Catcher(exceptName, op);
						// Keys are upper-cased so the lookup after invocation ignores case; a
						// later catch for the same name replaces an earlier one.
						catcherByExceptName.put(catcher.exceptName.toUpperCase(), catcher);

					}
				}
			}
		}

		String resultName = curr.getAttribute("op");

		ServiceSpecification svcSpec;
		try {
			svcSpec = LocalServices.getInstance().getServiceSpecification(serviceClass);
		} catch (PermissionDeniedException e) {
			log.warn(
					"\n\nPermission denied to: " + Security.currentUser().getName() + " while processing:\n" + XMLUtil.elementToString(curr));
			throw e;
		}
		MethodSpecification mSpec;
		try {
			mSpec = svcSpec.getMethodSpecBySig(methodSig);
		} catch (IllegalArgumentException e) {
			log.warn("Service method not found: " + className + "." + methodSig, e);
			// When the method is missing and the user may edit the service, the request is
			// redirected to the page for creating it; otherwise the error propagates.
			if (HttpServiceRequestHandler.canEditService(serviceClass)) {
				throw new RedirectException(HttpServiceRequestHandler.getRedirectToCreateURL(e.getMessage(),
						serviceClass, methodSig));
			}
			throw e;
		} catch (SecurityException e) {
			String msg = "Security exception tring to invoke: " + className + "." + methodSig;
			log.warn("\n\n!!!" + msg + "\n");

			User admin = Security.getAdministratorUser();
			String email = "";
			// The request-permission link is added only when the administrator has an email
			// address.
			if (admin.getEmail() != null) {
				email = " or <a href=''>request the permission</a> from the administrator";
			}
			RequestHandlerThread.setSessionMessage("Permission denied: " + e.getMessage() + ".  Please login" + email + ".");

			// A security failure on the method sets a session message and redirects to login.
			throw new RedirectException(Security.getLoginURI());
		}

		QueryParams params = QueryParams.getCurrentParams();
		// The element's descendants are absorbed into the current query parameters before parsing,
		// so tag content can supply method arguments.
		params.absorbElements(curr.getElementsByTagName("*"));
		ArgumentContext ctx = new QueryParamsParser().parse(mSpec, params);

		Class<? extends Service> svcClass = (Class<? extends Service>) Class.forName(className);
		Service svc = LocalServices.getInstance().takeService(svcClass);

		boolean caughtError = false;

		Object val;
		try {
			val = mSpec.invoke(svc, ctx);
		} catch (Throwable e) {
			if (catcherByExceptName == null) {
				throw e;
			}
			// The thrown class is matched by full name, then by simple name, ignoring case. For
			// example, java.io.IOException matches exception="ioexception". Only the exact class
			// is checked, and unmatched throwables are rethrown.
			Catcher catcher = catcherByExceptName.get(e.getClass().getName().toUpperCase());
			if (catcher == null) {
				catcher = catcherByExceptName.get(e.getClass().getSimpleName().toUpperCase());
			}
			if (catcher == null) {
				throw e;
			}
			// A matched exception becomes the result value, rendered under the catcher's op.
			resultName = catcher.op;
			val = e;
			caughtError = true;
		}

		// with neither an op nor an href, the service's own stylesheet renders the result
		boolean useServiceXSL = (resultName == null || resultName.trim().length() == 0) && !curr.hasAttribute("href");
		if (resultName == null || resultName.trim().length() == 0) {
			// Without an op, the root element takes the method's name.
			resultName = mSpec.getName();
		}

		// The document built here is the transform input: a root named by the result name, the
		// request environment, then a result element.
		final Document svcXML = new DocumentImpl();
		final Element root = svcXML.createElement(resultName);
		svcXML.appendChild(root);

		PagePathHandler.addEnv(svcXML, root, RequestHandlerThread.getRequest(), RequestHandlerThread.getResponse(),
				params);

		XSL resultXSL;
		if (useServiceXSL) {
			resultName = mSpec.getName();
			resultXSL = getServiceXSL(svcClass, mSpec);
		} else {
			// href is used only for a normal result; a caught exception renders with the calling
			// stylesheet, where its op template was ensured.
			if (curr.hasAttribute("href") && !caughtError) {
				String xslRef = curr.getAttribute("href");

				String sk = "" + sourceXSL.getSourceKey();
				// A source key inside an archive keeps only the part after "!/WEB-INF/" (ten
				// characters). For example, "jar:file:/x.war!/WEB-INF/html/a.xsl" gives
				// "html/a.xsl".
				if (sk.contains("!/")) {
					String sku = sk.toUpperCase();
					if (sku.contains("!/WEB-INF/")) {
						sk = sk.substring(sku.indexOf("!/WEB-INF/") + 10);
					}
				}
				String pwd = new File(".").getCanonicalPath();
				// A key under the working directory's parent but not under the working directory
				// loses that parent and its first segment. With working directory /w/app,
				// "/w/lib/html/a.xsl" becomes "html/a.xsl".
				if (!sk.startsWith(pwd)) {
					String ppath = new File(".").getCanonicalFile().getParentFile().getCanonicalPath();
					if (sk.startsWith(ppath)) {
						sk = sk.substring(ppath.length() + 1);
						sk = sk.substring(sk.indexOf("/") + 1, sk.length());
					}
				}

				String rel = new File(sk).getAbsoluteFile().getParentFile().getCanonicalPath();
				if (!rel.endsWith("/")) {
					rel += "/";
				}
				// The candidate is the stylesheet's directory plus href. ".." segments are
				// resolved, and the working-directory prefix is removed along with its slash.
				// Backslashes and doubled slashes are normalized, so /w/app/html/pages/ with
				// "../x.xsl" gives "html/x.xsl".
				String tryLoc = rel + xslRef;
				if (tryLoc.startsWith("..")) {
					throw new RuntimeException("invalid href");
				}
				if (tryLoc.contains("..")) {
					tryLoc = new File(tryLoc).getCanonicalPath();
				}
				if (tryLoc.startsWith(pwd)) {
					tryLoc = tryLoc.substring(pwd.length() + 1);
				}
				tryLoc = tryLoc.replace("\\", "/");
				tryLoc = tryLoc.replace("//", "/");
				URL tryURL = ResourceManager.getResource(tryLoc);
				// The fallback takes the directory part after "html/", trims trailing slashes and
				// appends href. For example, "/w/app/html/pages/" with "x.xsl" is looked up as
				// "html/pages/x.xsl".
				if (tryURL == null) {
					String htmlBase = rel;
					int hpos = htmlBase.indexOf("html/");
					if (hpos > 1) {
						htmlBase = rel.substring(hpos + 5);
						while (htmlBase.endsWith("/")) {
							htmlBase = htmlBase.substring(0, htmlBase.length() - 1);
						}
						htmlBase += "/" + xslRef;
						tryURL = ResourceManager.getResource("html/" + htmlBase);
					}
				}

				if (tryURL != null) {
					resultXSL = XSL.getXSL(tryURL);
				} else {
					File currXSLFile = new File("" + sourceXSL.getSourceKey());

					final File xslFile;
					// If no resource matches, a relative href is resolved against the calling
					// stylesheet's file when that file exists; otherwise it is resolved against
					// the html base.
					if (currXSLFile.exists() && !xslRef.startsWith("/")) {
						xslFile = new File(currXSLFile.getParentFile(), xslRef);
					} else {
						xslFile = new File(ServletRunner.htmlBaseFile(), xslRef);
					}

					if (!xslFile.exists() || !xslFile.isFile()) {
						if (!caughtError) {
							throw new FileNotFoundException("Could not find file to include: "
									+ xslFile.getAbsolutePath() + " as specified in:\n"
									+ XMLUtil.escape(XMLUtil.elementToString(curr)) + "\n" + "in: "
									+ sourceXSL.getSourceKey());
						}
						sourceXSL.verifyTemplateMatching(resultName);
					}
					log.info("Service call using xsl file as specified in tag: " + xslFile.getAbsolutePath());
					resultXSL = XSL.getXSL(xslFile);
				}
			} else {
				resultXSL = sourceXSL;
			}
		}

		Element rElem = svcXML.createElement("result");
		root.appendChild(rElem);
		// A null result leaves the result element empty, with no type attribute.
		if (val != null) {
			rElem.setAttribute("type", val.getClass().getName());

			// Values accepted by isSimpleClass become text; anything else is converted into child
			// elements by ClassTransformer.
			if (isSimpleClass(val.getClass())) {
				rElem.setTextContent("" + val);
			} else {
				log.debug("Setting result to: " + (val != null ? val.getClass().getName() : null));
				new ClassTransformer(val).to(svcXML, rElem);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("service xsl input:\n" + XMLUtil.documentToString(svcXML));
		}
		if (PagePathHandler.canRecordXML()) {
			PagePathHandler.recordXML(RequestHandlerThread.getURLString(), "svc:" + XMLUtil.elementToString(curr),
					XMLUtil.documentToString(svcXML));
		}
		// Request-level XSL parameters are added last, so they override the user and render
		// entries when the names clash.
		final Map<String, Object> xParams = new HashMap<String, Object>();
		xParams.put("user", Security.getCurrentUser());

		final RenderContext render = (RenderContext) RequestHandlerThread.getAugment(PagePathHandler.RHT_RENDER);
		xParams.put("render", render);
		Map<String, Object> xslParams = RequestHandlerThread.getXSLParams();
		if (xslParams != null && !xslParams.isEmpty()) {
			xParams.putAll(xslParams);
		}

		Document xformDoc = XMLUtil.newDocument();
		Element xformResultE = xformDoc.createElement("div");

		// The transform writes into a div in a scratch document; its children are moved into the
		// page below.
		resultXSL.transform(new DOMSource(root), xParams, new DOMResult(xformResultE));

		// replace the svc element with the transform output
		Node parent = curr.getParentNode();
		NodeList nl = xformResultE.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node toImport = nl.item(i);
			// Nodes must be imported because they belong to the scratch document. Inserting each
			// before curr keeps the output in order, and curr is removed afterwards.
			Node imported = curr.getOwnerDocument().importNode(toImport, true);
			parent.insertBefore(imported, curr);
		}
		parent.removeChild(curr);
	}

	/**
	 * Looks for <class path>.xsl under src/java, then src, then on the class loader. If none is
	 * found, it is generated under src/java when that directory exists, or else under src. A
	 * template for the method's name is verified, and the stylesheet is loaded from the URL when
	 * one was found, otherwise from the file.
	 */
	public static XSL getServiceXSL(final Class<? extends Service> svcClass, final MethodSpecification spec)
			throws Exception {

		String xslName = svcClass.getName().replace(".", "/") + ".xsl";
		URL svcXSLURL = null;
		File svcXSLFile = new File("src/java/" + xslName);
		if (!svcXSLFile.exists()) {
			svcXSLFile = new File("src/" + xslName);
		}
		if (!svcXSLFile.exists()) {
			svcXSLURL = ServiceTagProcessor.class.getClassLoader().getResource(xslName);
			if (svcXSLURL == null) {
				if (new File("src/java").exists()) {
					svcXSLFile = new File("src/java/" + xslName);
				} else {
					svcXSLFile = new File("src/" + xslName);
				}

				try {
					ServiceUtil.createServiceXSLFile(svcXSLFile, svcClass);
				} catch (Exception e) {
					throw new TransformerException("Error creating service xsl", e);
				}
			}
		}

		XSL xsl;
		if (svcXSLURL != null) {
			ServiceUtil.verifyTemplateMatching(svcXSLURL, spec.getName(), spec);
			xsl = XSL.getXSL(svcXSLURL);

		} else {
			ServiceUtil.verifyTemplateMatching(svcXSLFile, spec.getName(), spec, null);

			xsl = XSL.getXSL(svcXSLFile);
		}
		return xsl;
	}

	/**
	 * True for primitive classes and String.
	 */
	private boolean isSimpleClass(Class<? extends Object> type) {
		return type.isPrimitive() || type.equals(String.class);
	}

}
