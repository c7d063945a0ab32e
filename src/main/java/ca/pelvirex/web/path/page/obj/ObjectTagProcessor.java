/*
 * Replaces each obj element of a page with its rendered result. The element is mapped to an
 * ObjectTag and its lookup run, and the result is wrapped with the request's query parameters in a
 * small document whose root is named after the op attribute. That document is transformed by the
 * page's own stylesheet when op is given, or else by a per-class stylesheet that is found or
 * generated. The output, inside a span, takes the obj element's place.
 */
package ca.pelvirex.web.path.page.obj;

import ca.pelvirex.security.Security;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.path.page.DOMTagProcessor;
import ca.pelvirex.web.path.page.PagePathHandler;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.IOException;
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
import org.w3c.dom.NodeList;

public class ObjectTagProcessor extends DOMTagProcessor {
	private static final Logger log = Logger.getLogger(ObjectTagProcessor.class);
	public ObjectTagProcessor(){super("obj");}

	@Override
	public void postProcess(Element curr, XSL sourceXSL, Map<String, Object> templateParams, String inputXML)
			throws Exception,
			Throwable {
		if(log.isDebugEnabled())
			log.debug("Processing: " + XMLUtil.elementToString(curr));

		ObjectTag tag = (ObjectTag) new ClassTransformer(ObjectTag.class).from(curr);
		
		Object result = tag.doGet();
		
		DocumentImpl xmlDoc = new DocumentImpl();
		
		String opName = curr.getAttribute("op");
		  
		// e.g.: <obj class="some.Class" key="1234" op="overview"/>
		
		QueryParams.getCurrentParams().absorbElements(curr.getElementsByTagName("*"));
		// An empty op falls back to a viewAll root, matching the template chosen below.
		Element opElem = xmlDoc.createElement(opName.length() > 0 ? opName : "viewAll");
		xmlDoc.appendChild(opElem);
		QueryParams.getCurrentParams().toElement(xmlDoc, opElem);
		Element resultElem = xmlDoc.createElement("result");
		opElem.appendChild(resultElem);
		new ClassTransformer(result).to(xmlDoc, resultElem);
		if(log.isDebugEnabled()) log.debug("Object tag result:\n" + XMLUtil.documentToString(xmlDoc));
		
		if(PagePathHandler.canRecordXML()){
			PagePathHandler.recordXML(
					RequestHandlerThread.getURLString(),
					"obj:" + XMLUtil.elementToString(curr),
					XMLUtil.documentToString(xmlDoc));
		}
		
		XSL objXform;
		// DOM getAttribute returns "" for a missing attribute, so the length test is what decides
		// here.
		if(opName != null && opName.length() > 0){
			if(sourceXSL == null) throw new RuntimeException("SourceXSL is null, it shouldn't be.");
			objXform = sourceXSL;
		} else {
			opName = "viewAll";
			objXform = getXSL(tag.getType());
		}

		Document xslDoc = objXform.getDocument();
		
		// When no template matches the op, one is added to the stylesheet document, with the
		// sample XML supplied as text.
		if(!objXform.hasTemplateMatching(opName))
			objXform.createTemplateMatching(xslDoc, opName, "Sample xml:\n" + XMLUtil.documentToString(xmlDoc));
		
		Map<String, Object> xParams = new HashMap<String, Object>();
		xParams.put("user", Security.getCurrentUser());
		
		NodeList elems = curr.getElementsByTagName("*");
		// Every descendant element except constraint and fetch becomes a parameter named by its
		// tag; e.g. <title>Users</title> gives title="Users", a repeated name keeps the last text,
		// and an element named user replaces the current user.
		for(int i = 0; i < elems.getLength(); i++){
			Element currE = (Element) elems.item(i);
			if(!currE.getNodeName().equals("constraint") && !currE.getNodeName().equals("fetch"))
				xParams.put(currE.getNodeName(), currE.getTextContent());
		}
				
		// The span is created in curr's own document so it can replace curr directly.
		Element xformed = curr.getOwnerDocument().createElement("span");
		objXform.transform(new DOMSource(xmlDoc.getDocumentElement()), xParams, new DOMResult(xformed));
		if(log.isDebugEnabled()) log.debug("Object tag result transformed with: " + objXform.getSourceKey() + "\n" + XMLUtil.elementToString(xformed));
		curr.getParentNode().replaceChild(xformed, curr);
	}
	/**
	 * Finds the xsl for the given class in the source tree or on the classpath,
	 * generating it if none exists.
	 */
	private XSL getXSL(Class<?> type) throws IOException, TransformerException {
		// For example com.example.Person looks for com/example/Person.xsl under src/java/, then
		// src/, then on the classpath, and otherwise generates it under src/java or src/.
		String classAsPath = type.getName().replace(".", "/") + ".xsl";
		
		File curr = new File("src/java/" + classAsPath);
		if(!curr.exists()) curr = new File("src/" + classAsPath);
		if(!curr.exists()){
			URL currURL = getClass().getClassLoader().getResource(classAsPath);
			if(currURL != null){
				return XSL.getXSL(currURL);
			} else {
				File srcDir = new File("src/java");
				if(!srcDir.exists()) srcDir = new File("src/");
				File xslFile = new File(srcDir, classAsPath);
				return XSL.createXSL(xslFile, new ClassXSLGenerator(type));
			}
		} else { //file exists get xsl
			return XSL.getXSL(curr);
		}
	}
}
