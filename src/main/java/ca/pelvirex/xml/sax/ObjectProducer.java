package ca.pelvirex.xml.sax;

import ca.pelvirex.xml.XMLUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams through a large document: each element of the given name is built as a DOM element
 * and handed to createObject. Parsing stops once a subclass sets finished.
 */
public abstract class ObjectProducer<T> extends DefaultHandler {
	protected boolean finished;
	private final String elementName;
	private T lastProduced;
	private Document doc;
	private Node current;

	public ObjectProducer(String elementName) {
		this.elementName = elementName;
	}

	/**
	 * @return the object for this element, or null for none
	 */
	protected abstract T createObject(Element constructed);

	/** The last object createObject returned, or null. */
	public T getLastProduced() {
		return lastProduced;
	}

	/** Parses the stream to its end, or until finished is set; the stream is closed. */
	public void parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, this);
		} catch (Stop e) {
			// finished
		} finally {
			in.close();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (current == null) {
			if (!qName.equals(elementName)) {
				return;
			}
			doc = XMLUtil.newDocument();
			current = doc;
		}
		Element e = doc.createElement(qName);
		for (int i = 0; i < atts.getLength(); i++) {
			e.setAttribute(atts.getQName(i), atts.getValue(i));
		}
		current.appendChild(e);
		current = e;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (current != null) {
			current.appendChild(doc.createTextNode(new String(ch, start, length)));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (current == null) {
			return;
		}
		Node parent = current.getParentNode();
		if (parent != doc) {
			current = parent;
			return;
		}
		Element built = (Element) current;
		current = null;
		built.normalize();
		T o = createObject(built);
		if (o != null) {
			lastProduced = o;
		}
		if (finished) {
			throw new Stop();
		}
	}

	private static class Stop extends SAXException {
		private static final long serialVersionUID = 1L;
	}
}
