package ca.pelvirex.xml.xsl;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.xml.DOMGenerator;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xml.utils.SAXSourceLocator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A compiled stylesheet, run by xalan. Those from getXSL are kept per file or URL; one read from
 * a file is compiled again when the file changes, and its listeners get a StyleSheetReloadEvent.
 * Parameters are handed to the transform as Java objects, for xalan's extensions.
 */
public class XSL {
	private static final Logger log = Logger.getLogger(XSL.class);
	public static final String XSLT_NS = "http://www.w3.org/1999/XSL/Transform";
	private static final Map<String, XSL> cache = new ConcurrentHashMap<String, XSL>();
	private static final TransformerFactory factory = new org.apache.xalan.processor.TransformerFactoryImpl();
	private static URIResolver resolver;

	static {
		// Xalan's own listener only prints errors in a stylesheet; this one throws them.
		factory.setErrorListener(new org.apache.xml.utils.DefaultErrorHandler(true));
	}

	private final Object key;
	/** The file behind the stylesheet, or null. */
	private final File file;
	/** Set when the stylesheet comes from a Source rather than from its file or URL. */
	private final Source source;
	private Templates templates;
	private long stamp;
	private Document document;
	private final Properties outputOverrides = new Properties();
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	/** Sent to the listeners of a stylesheet compiled again after its file changed. */
	public static class StyleSheetReloadEvent extends Event {
		private static final long serialVersionUID = 1L;

		public StyleSheetReloadEvent() {
		}

		public StyleSheetReloadEvent(String message) {
			super(message);
		}
	}

	public XSL(URL u) throws IOException, TransformerException {
		this(null, u);
	}

	/**
	 * @param key where the source came from (its file is edited by createTemplateMatching)
	 */
	public XSL(Source src, URL key) throws TransformerException {
		this(src, (Object) key);
	}

	public XSL(Source src, String key) throws TransformerException {
		this(src, (Object) key);
	}

	private XSL(Source src, Object key) throws TransformerException {
		this.file = fileOf(key);
		this.key = file != null ? file : key;
		this.source = src;
	}

	public static XSL getXSL(URL u) throws IOException, TransformerException {
		File f = fileOf(u);
		if (f != null) {
			return getXSL(f);
		}
		XSL x = cache.get(u.toString());
		if (x == null) {
			x = new XSL(u);
			x.getTemplates();
			cache.put(u.toString(), x);
		}
		return x;
	}

	public static XSL getXSL(File f) throws TransformerException {
		String k = f.getAbsolutePath();
		XSL x = cache.get(k);
		if (x == null) {
			if (!f.isFile()) {
				throw new TransformerException("No stylesheet at: " + k);
			}
			x = new XSL(null, f.getAbsoluteFile());
			x.getTemplates();
			cache.put(k, x);
		}
		return x;
	}

	/**
	 * @param l told with a StyleSheetReloadEvent whenever the stylesheet is compiled again
	 */
	public static XSL getXSL(URL u, Listener l) throws IOException, TransformerException {
		XSL x = getXSL(u);
		if (!x.listeners.contains(l)) {
			x.listeners.add(l);
		}
		return x;
	}

	/**
	 * The stylesheet in f; when f does not exist, gen writes its content first and it is saved.
	 */
	public static XSL createXSL(File f, DOMGenerator gen) throws IOException, TransformerException {
		if (!f.exists()) {
			Document d = XMLUtil.newDocument();
			Element ss = d.createElementNS(XSLT_NS, "xsl:stylesheet");
			ss.setAttribute("xmlns:xsl", XSLT_NS);
			ss.setAttribute("version", "1.0");
			d.appendChild(ss);
			gen.generateTo(d, ss);
			f.getAbsoluteFile().getParentFile().mkdirs();
			XMLUtil.saveDocument(d, f);
		}
		return getXSL(f);
	}

	/** Resolves includes, imports and document() of every stylesheet compiled or run from now on. */
	public static void setURIResolver(URIResolver r) {
		synchronized (factory) {
			resolver = r;
			factory.setURIResolver(r);
		}
	}

	private static File fileOf(Object key) {
		try {
			if (key instanceof File) {
				return (File) key;
			}
			if (key instanceof String && ((String) key).startsWith("file:")) {
				key = new URL((String) key);
			}
			if (key instanceof URL && "file".equals(((URL) key).getProtocol())) {
				return new File(((URL) key).toURI());
			}
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			log.debug("Not a file: " + key);
		}
		return null;
	}

	private void load() throws TransformerException {
		Source src = source;
		if (src == null) {
			src = file != null ? new StreamSource(file) : new StreamSource(key.toString());
		}
		try {
			synchronized (factory) {
				templates = factory.newTemplates(src);
			}
		} catch (TransformerException e) {
			// the page handler reads the path after "stylesheet: " up to the line end
			throw new TransformerException("Error in stylesheet: " + key + "\n" + e.getMessage(), locator(e), e);
		}
		stamp = file != null ? file.lastModified() : 0;
		document = null;
	}

	/** Where the first of e and its causes that knows it puts the error. */
	private static SourceLocator locator(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof TransformerException && ((TransformerException) t).getLocator() != null) {
				return ((TransformerException) t).getLocator();
			}
			if (t instanceof SAXParseException) {
				SAXParseException p = (SAXParseException) t;
				SAXSourceLocator l = new SAXSourceLocator();
				l.setSystemId(p.getSystemId());
				l.setLineNumber(p.getLineNumber());
				l.setColumnNumber(p.getColumnNumber());
				return l;
			}
		}
		return null;
	}

	/**
	 * The compiled stylesheet: compiled at first use (getXSL compiles at once), and again first if
	 * its file changed.
	 */
	private synchronized Templates getTemplates() throws TransformerException {
		if (templates == null) {
			load();
		} else if (source == null && file != null && file.lastModified() != stamp) {
			log.info("Reloading changed stylesheet: " + file);
			load();
			for (Listener l : listeners) {
				l.onEvent(this, new StyleSheetReloadEvent("Reloaded: " + file));
			}
		}
		return templates;
	}

	/** The file path of a stylesheet from a file, else the URL or name it was made from. */
	public Object getSourceKey() {
		return key;
	}

	/** Leaves the XML declaration out of the output. */
	public void supressXMLHeader() {
		outputOverrides.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	}

	public void indent() {
		outputOverrides.setProperty(OutputKeys.INDENT, "yes");
		outputOverrides.setProperty("{http://xml.apache.org/xalan}indent-amount", "2");
	}

	public Properties getOutputProperties() throws TransformerException {
		Properties p = getTemplates().getOutputProperties();
		p.putAll(outputOverrides);
		return p;
	}

	/** The stylesheet as a DOM. */
	public synchronized Document getDocument() throws TransformerException {
		try {
			getTemplates();
			if (document == null) {
				if (source instanceof DOMSource) {
					Node n = ((DOMSource) source).getNode();
					document = n instanceof Document ? (Document) n : n.getOwnerDocument();
				} else if (file != null) {
					document = XMLUtil.loadDocument(file);
				} else {
					document = XMLUtil.loadDocument(new URL(key.toString()));
				}
			}
			return document;
		} catch (TransformerException e) {
			throw e;
		} catch (Exception e) {
			throw new TransformerException("Error reading stylesheet: " + key, e);
		}
	}

	/** Whether the stylesheet has a top-level xsl:param of that name. */
	public boolean hasParameterNamed(String name) throws TransformerException {
		return findTopLevel("param", "name", name);
	}

	/** Whether the stylesheet has a template of exactly that match. */
	public boolean hasTemplateMatching(String match) throws TransformerException {
		return findTopLevel("template", "match", match);
	}

	private boolean findTopLevel(String what, String attr, String value) throws TransformerException {
		for (Node n = getDocument().getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isXSL(n, what) && value.equals(((Element) n).getAttribute(attr))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isXSL(Node n, String localName) {
		return n instanceof Element && (("xsl:" + localName).equals(n.getNodeName())
				|| (XSLT_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())));
	}

	/** Creates the template when the stylesheet has none for match. */
	public void verifyTemplateMatching(String match) throws IOException, TransformerException, ParserConfigurationException, SAXException {
		if (!hasTemplateMatching(match)) {
			createTemplateMatching(match);
		}
	}

	public void createTemplateMatching(String match) throws IOException, TransformerException, ParserConfigurationException, SAXException {
		createTemplateMatching(match, "Template for: " + match);
	}

	public void createTemplateMatching(String match, String commentText) throws IOException, TransformerException, ParserConfigurationException, SAXException {
		addTemplate(match, XMLUtil.newDocument().createComment(commentText));
	}

	public void createTemplateMatching(String match, Element content) throws IOException, TransformerException, ParserConfigurationException, SAXException {
		addTemplate(match, content);
	}

	/** Adds a template that writes sampleText, made in xslDoc (this stylesheet's document). */
	public void createTemplateMatching(Document xslDoc, String match, String sampleText) throws IOException, TransformerException, ParserConfigurationException, SAXException {
		addTemplate(match, xslDoc.createTextNode(sampleText));
	}

	/**
	 * Adds &lt;xsl:template match="…"&gt; holding content to the stylesheet, saves it to its file
	 * (when it has one) and compiles it again.
	 */
	private synchronized void addTemplate(String match, Node content) throws IOException, TransformerException, ParserConfigurationException, SAXException {
		boolean saved = file != null && file.isFile();
		Document d = saved ? XMLUtil.loadDocument(file) : getDocument();
		appendTemplate(d, match, content);
		if (saved) {
			XMLUtil.saveDocument(d, file);
			if (source == null) {
				load();
				return;
			}
			appendTemplate(getDocument(), match, content);
		}
		String systemId = source != null ? source.getSystemId() : key.toString();
		synchronized (factory) {
			templates = factory.newTemplates(new DOMSource(getDocument(), systemId));
		}
	}

	private static void appendTemplate(Document d, String match, Node content) {
		Element t = d.createElementNS(XSLT_NS, "xsl:template");
		t.setAttribute("match", match);
		t.appendChild(d.importNode(content, true));
		d.getDocumentElement().appendChild(d.createTextNode("\n"));
		d.getDocumentElement().appendChild(t);
		d.getDocumentElement().appendChild(d.createTextNode("\n"));
	}

	private Transformer newTransformer(Map<String, Object> params) throws TransformerException {
		Transformer t = getTemplates().newTransformer();
		t.setOutputProperties(outputOverrides);
		if (resolver != null) {
			t.setURIResolver(resolver);
		}
		if (params != null) {
			for (Map.Entry<String, Object> p : params.entrySet()) {
				if (p.getValue() != null) {
					t.setParameter(p.getKey(), p.getValue());
				}
			}
		}
		return t;
	}

	public void transform(Source in, Map<String, Object> params, Result out) throws TransformerException {
		newTransformer(params).transform(in, out);
	}

	public void transform(Source in, Map<String, Object> params, OutputStream out) throws TransformerException {
		transform(in, params, new StreamResult(out));
	}

	/** Transforms the bean's XML, as ClassTransformer writes it. */
	public void transform(Object bean, Map<String, Object> params, OutputStream out) throws TransformerException {
		transform(new DOMSource(new ClassTransformer(bean).toDocument()), params, new StreamResult(out));
	}

	public void transform(Reader in, Map<String, Object> params, Writer out) throws TransformerException {
		transform(new StreamSource(in), params, new StreamResult(out));
	}

	public void transform(Reader in, Writer out) throws TransformerException {
		transform(in, null, out);
	}

	public void transform(Reader in, OutputStream out) throws TransformerException {
		transform(new StreamSource(in), null, new StreamResult(out));
	}

	/** Transforms XML text. */
	public void transform(String xmlText, Writer out) throws TransformerException {
		transform(new StringReader(xmlText), null, out);
	}

	@Override
	public String toString() {
		return "XSL: " + key;
	}
}
