/*
 * Implements the developer service: it reads and extracts editable items, keeps generation input
 * in the session, and adds templates to page stylesheets. The template-creating methods resolve
 * the page under the HTML base and insert a calling template built from a service signature or a
 * repository class. They then add the destination template, either empty or, when the request
 * parameter generate is "on", filled from generate, which runs a class description through a
 * generator stylesheet. Afterwards they consume the ABSENT_TEMPLATE_URL session attribute and
 * redirect there when it is set.
 */
package ca.pelvirex.web.dev;

import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.jdbc.ClassSchemaInfo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.TerseWebException;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.path.page.XMLChunk;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Publish
public class WebDevServiceImpl implements WebDevelopmentService {

	/**
	 * Snapshot of the XML fed to a generator, together with the URL of the current request;
	 * generate stores one in the session under SESS_GEN_XML.
	 */
	public static class GenerationXML {
		public String name;
		public String xml;
		public String url;

		public GenerationXML(String name, String xml) {
			super();
			this.name = name;
			this.xml = xml;
			this.url = RequestHandlerThread.getURLString();
		}
	};

	private static final Logger log = Logger.getLogger(WebDevServiceImpl.class);

	public static final String SESS_GEN_XML = "gen-xml";

	@Override
	public ServiceSpecification getService(String name) throws SpecificationException, ClassNotFoundException {
		return LocalServices.getInstance().getServiceSpecification(Class.forName(name));
	}

	@Override
	public List<XMLChunk> getLastXML() {
		// The cast is unchecked, so the element types of the stored list are not verified here.
		return (List<XMLChunk>) RequestHandlerThread.getSession().getAttribute("pagexml");
	}

	@Override
	public List<String> getMaintainableItems(String type, boolean includeResources) throws NoSuchObjectException {
		return MaintainableItems.getItems(type, includeResources);
	}

	@Override
	public String getItem(String type, String item, boolean confirmExtract, boolean confirmExternal) throws IOException, NoSuchObjectException, BundledInResourceException, IsExternalFileException {
		MaintainableItems.ItemManager mgr = MaintainableItems.getManager(type);
		String path = mgr.getItemPath(item);
		item = mgr.getItemName(item);
		URL res = ResourceManager.getResource(path);
		if (res == null) {
			throw new FileNotFoundException(new File(path).getAbsolutePath());
		}
		// A resource packed inside an archive resolves to a path that does not exist on disk,
		// which sends it down the extraction branch below.
		File asFile = new File(URI.create(res.getFile()).getPath());
		InputStream toCopy = null;
		// A file under the working directory is used in place. One elsewhere needs confirmExternal
		// and is copied only when confirmExtract is also set. A resource with no file needs
		// confirmExtract and is always copied.
		if (asFile.exists()) {
			String pwd = new File(".").getCanonicalPath();
			String asPath = asFile.getCanonicalPath();
			if (!asPath.startsWith(pwd)) {	// if not under the working directory
				if (!confirmExternal) {
					throw new IsExternalFileException(type, item, res);
				} else if (confirmExtract) {
					toCopy = res.openStream();
				}
			}
		} else {
			if (!confirmExtract) {
				throw new BundledInResourceException(type, item, res);
			} else {
				toCopy = res.openStream();
			}
		}
		if (toCopy != null) {
			// The copy is written to the item path relative to the working directory, creating
			// parent directories first.
			File to = new File(path);

			to.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(to);
			IOUtil.copy(toCopy, out);
			out.close();
			toCopy.close();
		}
		// The content is read through MaintainableItems by name, after any extraction has
		// finished.
		return MaintainableItems.getItem(type, item);
	}

	@Override
	public void updateItem(String type, String item, String body) throws IOException, NoSuchObjectException, RedirectException, TransformerException {
		MaintainableItems.updateItem(type, item, body);
	}

	@Override
	public void createItem(String type, String item) throws FileNotFoundException, IOException, NoSuchObjectException {
		MaintainableItems.createItem(type, item);
	}

	@Override
	public void createTemplateWithServiceCall(String page, String template,
			Class<? extends Service> serviceClass, String sig,
			String destTemplate) throws TerseWebException, Exception {
		// Rejects any page containing ".." outright, before pageFile's canonical-path check also
		// runs.
		if (page.contains("..")) {
			throw new RuntimeException("Invalid page: " + page);
		}
		XSL xsl = XSL.getXSL(pageFile(page));
		ServiceSpecification sspec = LocalServices.getInstance().getServiceSpecification(serviceClass);
		MethodSpecification mspec = sspec.getMethodSpecBySig(sig);
		Document doc = xsl.getDocument();
		// Builds the calling element: for class a.B and sig s the sig attribute reads "a.B.s", and
		// there is one child per method argument holding placeholder text to replace.
		Element elem = doc.createElement("svc");
		elem.setAttribute("sig", serviceClass.getName() + "." + sig);
		elem.setAttribute("op", destTemplate);

		for (Argument a : mspec.getArguments()) {
			Element methodElement = doc.createElement(a.getPrimaryName());
			methodElement.setTextContent("provide a value for: " + a.getPrimaryName());
			elem.appendChild(methodElement);
		}

		xsl.createTemplateMatching(template, elem);
		QueryParams params = RequestHandlerThread.getParams();
		if ("on".equals(params.getString("generate",null))) {
			ClassSpecification forSpec;
			// For a collection result, the generated template describes the element class. An
			// abstract class or interface Foo is replaced by FooImpl when that class loads,
			// otherwise by Object.
			if (mspec.getReturnArgument().isCollection()) {
				Class<?> collClass = mspec.getReturnArgument().getContainedClass();
				if (Modifier.isAbstract(collClass.getModifiers()) ||
					Modifier.isInterface(collClass.getModifiers())) {
					try {
						collClass = Class.forName(collClass.getName() + "Impl");
					} catch (ClassNotFoundException e) {
						collClass = Object.class;
					}
				}
				forSpec = new ClassSpecification(collClass);
			} else {
				forSpec = new ClassSpecification(mspec.getReturnArgument().getType());
			}
			xsl.createTemplateMatching(destTemplate, getGenerateElement(page, destTemplate, sspec, forSpec));
		} else {
			xsl.createTemplateMatching(destTemplate);
		}
		// Read and removed before redirecting, so the stored URL is followed only once.
		String url = (String)RequestHandlerThread.getSession().getAttribute("ABSENT_TEMPLATE_URL");
		if (url != null) {
			RequestHandlerThread.getSession().removeAttribute("ABSENT_TEMPLATE_URL");
			throw new RedirectException(url);
		}
	}

	private static File pageFile(String page) throws IOException {
		// The canonical base gets a trailing separator so that a sibling such as html2 cannot pass
		// the prefix test. For example, base /srv/html and page ../etc/x give /srv/etc/x, which
		// does not start with /srv/html/ and is rejected.
		String basePath = new File(ServletRunner.htmlBase(), ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		File file = new File(ServletRunner.htmlBase(), page);
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new RuntimeException("Invalid page: " + page);
		}
		return file;
	}

	private Element getGenerateElement(String page, String destTemplate, ServiceSpecification svcSpec, ClassSpecification resultSpec) throws WebException, SpecificationException, TransformerException, ParserConfigurationException, SAXException, IOException {
		GenerationParams gen = new GenerationParams(page, destTemplate, svcSpec, resultSpec);
		String outXml = generate(gen);
		Document td = XMLUtil.loadDocument(outXml);
		// Returns the first element nested under the generated root, in document order; it still
		// belongs to the parsed document td.
		return (Element)td.getDocumentElement().getElementsByTagName("*").item(0);
	}

	public String generate(GenerationParams gen) throws TransformerException, WebException, SpecificationException, FileNotFoundException {
		// The class description, serialised as XML, is the generator stylesheet's input.
		String xml = new ClassTransformer(gen).toString();
		String xslName = gen.getGenerator();
		// The generator path is resolved as a file, relative to the working directory when not
		// absolute.
		File genFile = new File(xslName);
		if (!genFile.exists()) {
			throw new FileNotFoundException("Could not find template generator for type: " + gen.type + " as: " + genFile.getAbsolutePath());
		}
		log.debug("Transforming for generation by: " + genFile.getAbsolutePath() + "  XML:\n" + xml);
		try {
			// Kept in the session for inspection; outside a request thread the
			// IllegalThreadStateException is swallowed and generation continues.
			RequestHandlerThread.getSession().setAttribute(SESS_GEN_XML, new GenerationXML("generate xml for " + xslName, xml));
		} catch (IllegalThreadStateException e) {
			// not running in a request handler thread
		}
		XSL generatorXSL = XSL.getXSL(genFile);
		StringWriter strOut = new StringWriter();
		generatorXSL.transform(new StringReader(xml), strOut);
		String outXML = strOut.toString();
		{	// repair NS indication
			// Every gen: prefix, in markup or in text, becomes xsl:, turning generated elements
			// into XSLT instructions.
			outXML = outXML.replaceAll("gen\\:", "xsl\\:");
			String GEN_NS = "xmlns:gen=\"http://pelvirex.ca/web/gen\"";
			String XSL_NS = "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"";
			// The gen namespace declaration must appear exactly as written; otherwise pos is -1
			// and substring throws. Only its first occurrence is swapped for the XSLT namespace.
			int pos = outXML.indexOf(GEN_NS);
			outXML = outXML.substring(0, pos) + XSL_NS + outXML.substring(pos + GEN_NS.length());
		}
		log.info("Transformed to:\n" + outXML);
		return outXML;
	}

	@Override
	public void createTemplate(String page, String template) throws IOException, TransformerException, ParserConfigurationException, SAXException, RedirectException {
		XSL xsl = XSL.getXSL(pageFile(page));
		xsl.createTemplateMatching(template);
		String url = (String)RequestHandlerThread.getSession().getAttribute("ABSENT_TEMPLATE_URL");
		if (url != null) {
			RequestHandlerThread.getSession().removeAttribute("ABSENT_TEMPLATE_URL");
			throw new RedirectException(url);
		}
	}

	@Override
	public List<? extends ClassSchemaInfo> getRepoClasses() {
		return JSQLQuery.getAllObjectsQuery(ClassSchemaInfo.class).getObjects();
	}

	@Override
	public void createTemplateWithRepoFetch(String page, String template,
			Class<?> classToFetch, String keyParam, String destTemplate) throws ParserConfigurationException, SAXException, IOException, TransformerException, SpecificationException, WebException {
		XSL xsl = XSL.getXSL(pageFile(page));
		ClassSpecification forSpec = new ClassSpecification(classToFetch);
		Document doc = xsl.getDocument();
		Element elem = doc.createElement("obj");
		elem.setAttribute("class", classToFetch.getName());
		// Without keyParam the element has no key attribute. With keyParam id it reads
		// {params/id}, an attribute value template evaluated when the stylesheet runs.
		if (keyParam != null) {
			elem.setAttribute("key", "{params/" + (keyParam) + "}");
		}
		elem.setAttribute("op", destTemplate);
		xsl.createTemplateMatching(template, elem);

		QueryParams params = RequestHandlerThread.getParams();
		if ("on".equals(params.getString("generate",null))) {
			// Passes no service specification, so only the class description drives generation.
			xsl.createTemplateMatching(destTemplate, getGenerateElement(page, destTemplate, null, forSpec));
		} else {
			xsl.createTemplateMatching(destTemplate);
		}
		String url = (String)RequestHandlerThread.getSession().getAttribute("ABSENT_TEMPLATE_URL");
		if (url != null) {
			RequestHandlerThread.getSession().removeAttribute("ABSENT_TEMPLATE_URL");
			throw new RedirectException(url);
		}
	}

	@Override
	public List<ResourceEntry> getResources() throws IOException {
		return ResourceManager.getResourceEntries();
	}

	@Override
	public StylesheetInfo getXSLInfo(String path) throws IOException, Exception {
		// A missing resource becomes a FileNotFoundException naming the path; otherwise the
		// StylesheetInfo constructor parses the stylesheet at once.
		URL res = ResourceManager.getResource(path);
		if (res == null) {
			throw new FileNotFoundException("No resource by path: " + path);
		}
		return new StylesheetInfo(res);
	}

	public static boolean isDeveloper() {
		User u = Security.currentUser();
		// The built-in admin name qualifies without holding the invoke permission declared on the
		// service interface.
		return u.getName().equals(Security.USER_NAME_ADMIN) || u.hasPermission(WebDevelopmentService.PERM_INVOKE);
	}

}
