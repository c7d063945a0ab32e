/*
 * Parses, creates and serializes W3C DOM trees. Every parse goes through builder(), which sets up
 * one shared namespace-aware factory under a class lock on first use and returns a new
 * DocumentBuilder on each call. Serialization is a hand-written recursive walk, write(Node,
 * Writer, String), in which a null indent string means nodes are written as they stand and a
 * non-null one means element-only content is pretty-printed. The string, file and writer helpers
 * all go through that walk. They differ only in whether they add an XML declaration first and in
 * how they wrap an IOException.
 */
package ca.pelvirex.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses, builds and writes DOM documents. Parsing is namespace aware (names keep their
 * prefixes) and never fetches external DTDs.
 */
public final class XMLUtil {
	public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Created on the first builder() call and reused after that; it is only read or assigned
	 * inside the synchronized builder().
	 */
	private static DocumentBuilderFactory factory;

	private XMLUtil() {
	}

	/**
	 * Synchronized so that two threads cannot both create the factory or use it at the same time.
	 */
	private static synchronized DocumentBuilder builder() throws ParserConfigurationException {
		if (factory == null) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// If the parser does not support this feature, setFeature throws
			// ParserConfigurationException here and factory stays null, so the next call tries
			// again.
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory = f;
		}
		DocumentBuilder b = factory.newDocumentBuilder();
		// fatal errors are thrown, nothing is printed
		b.setErrorHandler(new DefaultHandler());
		return b;
	}

	public static Document newDocument() {
		try {
			return builder().newDocument();
		} catch (ParserConfigurationException e) {
			// Wrapped as unchecked so callers need no throws clause; the cause is the
			// configuration failure.
			throw new IllegalStateException(e);
		}
	}

	private static Document loadDocument(InputSource in) throws ParserConfigurationException, SAXException, IOException {
		return builder().parse(in);
	}

	public static Document loadDocument(File f) throws ParserConfigurationException, SAXException, IOException {
		return builder().parse(f);
	}

	public static Document loadDocument(URL u) throws ParserConfigurationException, SAXException, IOException {
		InputStream in = u.openStream();
		try {
			InputSource src = new InputSource(in);
			// The system id lets relative references in the document resolve against u; the
			// finally block closes the stream even when parsing fails.
			src.setSystemId(u.toString());
			return loadDocument(src);
		} finally {
			in.close();
		}
	}

	public static Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		return loadDocument(new InputSource(in));
	}

	public static Document loadDocument(Reader r) throws ParserConfigurationException, SAXException, IOException {
		return loadDocument(new InputSource(r));
	}

	/**
	 * Parses XML text (not a path).
	 */
	public static Document loadDocument(String xmlText) throws ParserConfigurationException, SAXException, IOException {
		return loadDocument(new StringReader(xmlText));
	}

	/** The document as text, without an XML declaration. */
	public static String documentToString(Document d) {
		return toString(d);
	}

	public static String elementToString(Element e) {
		return toString(e);
	}

	/** Any node as text, as it stands (no XML declaration, no added whitespace). */
	public static String toString(Node n) {
		StringWriter w = new StringWriter();
		try {
			write(n, w, false);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return w.toString();
	}

	public static void saveDocument(Document d, File f) throws IOException {
		// Always UTF-8, the encoding that XML_DECLARATION names.
		Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		try {
			w.write(XML_DECLARATION + "\n");
			write(d, w, false);
		} finally {
			w.close();
		}
	}

	public static void serialize(Document d, Writer w) throws IOException {
		// This declaration names no encoding, since the Writer's charset is not known here.
		w.write("<?xml version=\"1.0\"?>\n");
		write(d, w, false);
		w.flush();
	}

	/**
	 * Writes a node as XML. With indent, elements whose content is only elements (and blank
	 * text) put each child on its own line, two spaces deeper; mixed content is written as it
	 * stands.
	 */
	public static void write(Node n, Writer w, boolean indent) throws IOException {
		// Null selects the unindented walk; the empty string is the top-level indent, which grows
		// by two spaces for each block level.
		write(n, w, indent ? "" : null);
	}

	private static void write(Node n, Writer w, String ind) throws IOException {
		switch (n.getNodeType()) {
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				// Doctype nodes are skipped, so a DTD declaration is lost when a document is
				// written back out.
				if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
					write(c, w, ind);
					// Top-level nodes of a document (comments, processing instructions, root) are
					// separated by newlines; a fragment's children are not.
					if (n.getNodeType() == Node.DOCUMENT_NODE && c.getNextSibling() != null) {
						w.write("\n");
					}
				}
			}
			break;
		case Node.ELEMENT_NODE:
			w.write("<" + n.getNodeName());
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				// Names keep their prefixes; in a namespace-aware parse xmlns declarations are
				// attributes, so they are written here as well.
				w.write(" " + a.getNodeName() + "=\"" + escape(a.getNodeValue()) + "\"");
			}
			// Only an element with no child nodes at all is self-closed; one that holds an empty
			// text node is written with a closing tag.
			if (n.getFirstChild() == null) {
				w.write("/>");
				break;
			}
			w.write(">");
			// When isBlock fails, childInd is null and the whole subtree is written as it stands,
			// so mixed content keeps its exact whitespace.
			boolean block = ind != null && isBlock(n);
			String childInd = block ? ind + "  " : null;
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (block) {
					// Only blank text can reach this point, since isBlock rejects any other text;
					// it is replaced by the generated line breaks.
					if (c.getNodeType() == Node.TEXT_NODE) {
						continue;
					}
					w.write("\n" + childInd);
				}
				write(c, w, childInd);
			}
			if (block) {
				// For example, <a><b/></a> with ind "" comes out as "<a>\n  <b/>\n</a>".
				w.write("\n" + ind);
			}
			w.write("</" + n.getNodeName() + ">");
			break;
		case Node.TEXT_NODE:
			// Text escapes only &, < and >, because quotes need escaping only inside attribute
			// values.
			w.write(escapeText(n.getNodeValue()));
			break;
		case Node.CDATA_SECTION_NODE:
			w.write("<![CDATA[" + n.getNodeValue() + "]]>");
			break;
		case Node.COMMENT_NODE:
			w.write("<!--" + n.getNodeValue() + "-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			ProcessingInstruction pi = (ProcessingInstruction) n;
			// A space is written between target and data even when the data is empty.
			w.write("<?" + pi.getTarget() + " " + pi.getData() + "?>");
			break;
		case Node.ENTITY_REFERENCE_NODE:
			w.write("&" + n.getNodeName() + ";");
			break;
		default:
			break;
		}
	}

	/** Has element children and no text but whitespace. */
	private static boolean isBlock(Node n) {
		boolean hasElement = false;
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.TEXT_NODE) {
				// Non-blank text means mixed content, whose layout must be kept.
				if (c.getNodeValue().trim().length() > 0) {
					return false;
				}
			} else if (c.getNodeType() == Node.ELEMENT_NODE) {
				hasElement = true;
			} else if (c.getNodeType() == Node.CDATA_SECTION_NODE) {
				// CDATA counts as content whose layout must be kept, even when it holds only
				// whitespace.
				return false;
			}
		}
		// An element with only whitespace, such as <a> </a>, is not a block, so its text is kept.
		return hasElement;
	}

	private static String escapeText(String s) {
		// & is replaced first so that the entities added afterwards are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Replaces &amp; &lt; &gt; " and ' by entities. */
	public static String escape(String s) {
		if (s == null) {
			return null;
		}
		return escapeText(s).replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** The inverse of {@link #escape(String)}. */
	public static String unescape(String s) {
		if (s == null) {
			return null;
		}
		// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<". Only these five
		// entities are recognized, and numeric references are left as they are.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/**
	 * The text of the comment just before e (whitespace between them skipped), or null.
	 */
	public static String getPreceedingCommentText(Element e) {
		Node n = e.getPreviousSibling();
		// Only whitespace-only text is skipped; any other node in between, such as an element, a
		// processing instruction or non-blank text, makes the result null.
		while (n != null && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) {
			n = n.getPreviousSibling();
		}
		return n instanceof Comment ? ((Comment) n).getData().trim() : null;
	}
}
