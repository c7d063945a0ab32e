/*
 * Builds an XSL stylesheet for one class and appends it into a caller's element. The class is
 * first turned into a GeneratedContentOutline and serialised to XML. The base stylesheet
 * lib/xsl/templates/class/class.xsl is then loaded, and each gen element inside a template with a
 * match is replaced by the output of the sibling stylesheet named after that match, run over the
 * outline XML. Afterwards every "gen:" text becomes "xsl:", and the reparsed root's attributes and
 * children are merged into the parent. The nested annotations mark classes and fields with the
 * titles, display names and hiding rules that the outline reads back.
 */
package ca.pelvirex.web.path.page.obj;

import ca.pelvirex.xml.DOMGenerator;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClassXSLGenerator implements DOMGenerator {
	private static final Logger log = Logger.getLogger(ClassXSLGenerator.class);
	private Class<?> forClass;
	
	public ClassXSLGenerator(Class<?> type){
		this.forClass = type;
	}
	
	@Override
	public void generateTo(Document doc, Element parent) throws IOException,
			TransformerException {
		// The same outline object is both the transform source, as XML, and the "util" parameter
		// given to every per-match stylesheet.
		GeneratedContentOutline outline = new GeneratedContentOutline(forClass);
		
		Document outlineDoc = new ClassTransformer(outline).toDocument();
		
		if(log.isDebugEnabled()){
			log.debug("Input outline xml:\n" + XMLUtil.documentToString(outlineDoc));
		}
		
		// The path is relative to the working directory, and a missing file stops generation with
		// FileNotFoundException before anything is parsed.
		File xslFile = new File("lib/xsl/templates/class/class.xsl");
		
		if(!xslFile.exists()) throw new FileNotFoundException("Could not find generation template: " + xslFile.getAbsolutePath());

		Document xslDoc;
		try { xslDoc = XMLUtil.loadDocument(xslFile); }
		catch(Exception e){ throw new TransformerException("error reading xsl from: " + xslFile.getAbsolutePath(), e); }

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("util", outline);
		
		NodeList gens = xslDoc.getElementsByTagName("gen");

		// gens is a live list: a processed gen is removed, so the index stays put for it
		for(int i = 0; i < gens.getLength(); i++){
			Element curr = (Element) gens.item(i);
			
			// The parent template's match names the stylesheet to run; for example match="view"
			// loads view.xsl beside class.xsl, and a gen with no match or no such file is left in
			// place.
			String op = ((Element)curr.getParentNode()).getAttribute("match");
			
			if(op == null || op.equals("")){
				log.warn("Not processing gen in xsl:template without match");
				continue;
			}

			File opFile = new File(xslFile.getParentFile(), op + ".xsl");
			
			if(!opFile.exists()){
				log.warn("Not including template for xsl:template match=" + op + " as " + opFile.getAbsolutePath() + " template not found.");
				continue;
			}

			log.info("Generating to <xsl:template match=\"" + op + "\"> with: " + opFile.getAbsolutePath());
			XSL genXSL = XSL.getXSL(opFile);
			genXSL.indent();
			genXSL.supressXMLHeader();
			// A DOMResult on the parent template appends the generated nodes as its children, next
			// to the gen element that is removed below.
			genXSL.transform(new DOMSource(outlineDoc), params, new DOMResult(curr.getParentNode()));
			if(log.isDebugEnabled()){
				log.debug("Generated chunk:\n" + XMLUtil.elementToString((Element)curr.getParentNode()));
			}
			curr.getParentNode().removeChild(curr);
			i--;
		}
		
		String xslStr = XMLUtil.documentToString(xslDoc);
		// The replacement is plain text over the whole serialised stylesheet, so generated markup
		// written with gen: becomes live xsl: markup, and any "gen:" in attribute values or text
		// changes as well.
		xslStr = xslStr.replaceAll("gen:", "xsl:");
		if(log.isDebugEnabled()){
			log.debug("Final assembled xsl:\n" + xslStr);
		}

		// The assembled stylesheet's attributes that parent lacks, and its children, go to parent.
		Element assembled;
		try { assembled = XMLUtil.loadDocument(xslStr).getDocumentElement(); }
		catch(Exception e){ throw new TransformerException("error reading xsl assembled from: " + xslFile.getAbsolutePath(), e); }
		NamedNodeMap attrs = assembled.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++){
			// Attributes already on parent are kept; only missing ones are copied from the
			// assembled root.
			if(!parent.hasAttribute(attrs.item(i).getNodeName())) parent.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for(Node curr = assembled.getFirstChild(); curr != null; curr = curr.getNextSibling()){
			// importNode is required because assembled belongs to a separately parsed document,
			// and a deep copy brings whole subtrees.
			parent.appendChild(doc.importNode(curr, true));
		}
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.TYPE })
	public static @interface ListingTitle {
		String value();
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.TYPE })
	public static @interface ItemTitle {
		String value();
	}
	/**
	 * Valid values: "all", "none", or a list, such as: "create, edit, view"
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public static @interface Hidden {
		// isHidden tests this with a substring check, so "create, edit" hides a field for "edit",
		// and the default "all" hides it for every display type.
		String value() default "all";
	}
	/**
	 * Display name used for the annotated field.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public static @interface Display {
		// getFieldDisplayName returns this value in place of the field name split at upper-case
		// letters.
		String value();
	}
	
}
