/*
 * Contract for appending generated nodes under a parent element of a given document, failing with
 * I/O or transform exceptions.
 */
package ca.pelvirex.xml;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes generated content under an element.
 */
public interface DOMGenerator {
	void generateTo(Document doc, Element parent) throws IOException, TransformerException;
}
