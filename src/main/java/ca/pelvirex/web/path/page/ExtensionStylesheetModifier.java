/*
 * Loads the XSL at xslURL and merges in extension support for the namespaces declared on its root.
 * For each namespace whose value is not an http or https URI, modify looks for a resource
 * stylesheet and for registered extension methods. Resource stylesheets are copied inline, and
 * prefixes that have only methods get a xalan:component pointing at an accessor class. When
 * anything was added, the document is saved to a temporary file and parsed again before it is
 * returned.
 */
package ca.pelvirex.web.path.page;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.web.extension.ExtensionManager;
import ca.pelvirex.web.extension.ExtensionMethodSpecification;
import ca.pelvirex.xml.XMLUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionStylesheetModifier {

	private final Logger log = Logger.getLogger(ExtensionStylesheetModifier.class);

	private final URL xslURL;

	public ExtensionStylesheetModifier(URL xslURL) { this.xslURL = xslURL; }

	public Source modify() throws Exception {
		Document pageDoc = XMLUtil.loadDocument(xslURL.openStream());
		Element ss = getStyleSheetElem(pageDoc, xslURL);
		Map<String,URL> toAddByPrefix = new HashMap<String,URL>();
		Map<String,List<ExtensionMethodSpecification>> extMethodsByPrefix = new HashMap<String,List<ExtensionMethodSpecification>>();
		NamedNodeMap attrs = ss.getAttributes();
		String extPrefixes = "";
		String nsAttrName = null;
		for(int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			String attrName = attr.getNodeName();
			String value = attr.getNodeValue();
			// Existing extension-element-prefixes are kept and extended, and the attribute is
			// written back once at the end.
			if("extension-element-prefixes".equals(attr.getNodeName())) {
				if(extPrefixes.length() > 0) extPrefixes += " ";
				extPrefixes += attr.getNodeValue();
			}
			else if(value.startsWith("http://") || value.startsWith("https://"));
			else if(attrName.startsWith("xmlns")) {
				// The namespace value names the resource, so xmlns:acme="acme" is looked up as
				// "lib/xsl/extension/acme.xsl".
				String resName = "lib/xsl/extension/" + value;
				URL actionXSLURL = ResourceManager.getResource(resName + ".xsl");
				List<ExtensionMethodSpecification> extMethods = ExtensionManager.getExtensionMethodsByNamespace(value);
				if(actionXSLURL != null || !extMethods.isEmpty()) {
					// The prefix is the part after the colon, and a default namespace declaration
					// keeps "xmlns" itself as its prefix.
					int pos = attrName.indexOf(":");
					String prefix = attrName;
					if(pos > -1) prefix = attrName.substring(pos + 1);
					if(extMethods != null && !extMethods.isEmpty()) {
						extMethodsByPrefix.put(prefix, extMethods);
					}
					// Only prefixes backed by a resource stylesheet become extension prefixes
					// here; prefixes that have only methods are added in the second loop.
					if(actionXSLURL != null) {
						toAddByPrefix.put(prefix,actionXSLURL);
						if(extPrefixes.length() > 0) extPrefixes += " ";
						extPrefixes += prefix;
					}
				}
			}
		}

		// The xalan:component and xalan:script elements created below need this namespace
		// declared.
		if(ss.getAttribute("xmlns:xalan") == null || ss.getAttribute("xmlns:xalan").length() == 0)
			ss.setAttribute("xmlns:xalan", "http://xml.apache.org/xalan");

		if(!extMethodsByPrefix.isEmpty() || !toAddByPrefix.isEmpty()) {
			Node insertBefore;
			// Inserted content goes before the first child whose name starts with "xsl:template",
			// or first when there is none, so copied declarations come before the page's own
			// templates.
			for(insertBefore = ss.getFirstChild(); insertBefore != null
				&& (insertBefore.getNodeName() == null || !insertBefore.getNodeName().startsWith("xsl:template")); insertBefore = insertBefore.getNextSibling());
			if(insertBefore == null) insertBefore = ss.getFirstChild();
			for(String currKey : toAddByPrefix.keySet()) {
				URL extURL = toAddByPrefix.get(currKey);
				Document extDoc = XMLUtil.loadDocument(extURL.openStream());
				String msg = " inserting " + currKey + " extension from " + extURL;
				Comment cmt = pageDoc.createComment("start " + msg);
				ss.insertBefore(pageDoc.createTextNode("\n"), insertBefore);
				ss.insertBefore(cmt, insertBefore);
				Element extSS = getStyleSheetElem(extDoc, extURL);
				NamedNodeMap extAttrs = extSS.getAttributes();
				// Attributes of the extension stylesheet are copied only where the page lacks
				// them, so the page's own declarations win. Its extension prefixes are appended to
				// the page's list.
				for(int i = 0; i < extAttrs.getLength(); i++) {
					Node attr = extAttrs.item(i);
					if("extension-element-prefixes".equals(attr.getNodeName())) {
						String[] extElemPrefixes = attr.getNodeValue().split(" ");
						for(String prefix : extElemPrefixes) {
							if(!extPrefixes.contains(prefix)) {
								if(extPrefixes.length() > 0) extPrefixes += " ";
								extPrefixes += prefix;
							}
						}
					}
					else if(!ss.hasAttribute(attr.getNodeName()))
						ss.setAttribute(attr.getNodeName(), attr.getNodeValue());
				}
				NodeList extChildren = extSS.getChildNodes();
				for(int i = 0; i < extChildren.getLength(); i++) {
					Node curr = extChildren.item(i);
					// Nodes from another document must be imported before they can be inserted,
					// and the deep import carries each child's whole subtree.
					Node imported = pageDoc.importNode(curr, true);
					ss.insertBefore(imported, insertBefore);
				}
				ss.insertBefore(pageDoc.createTextNode("\n"), insertBefore);
				cmt = pageDoc.createComment("end " + msg);
				ss.insertBefore(cmt, insertBefore);
			}
			for(String prefix : extMethodsByPrefix.keySet()) {
				// A prefix already inlined from a resource stylesheet gets no component of its
				// own.
				if(toAddByPrefix.containsKey(prefix)) continue;
				if(!extPrefixes.contains(prefix)) {
					if(extPrefixes.length() > 0) extPrefixes += " ";
					extPrefixes += prefix;
				}
				String functions = "";
				String elements = "";
				Class<?> accessorClass = null;
				List<ExtensionMethodSpecification> extMethods = extMethodsByPrefix.get(prefix);
				for(ExtensionMethodSpecification spec : extMethods) {
					if(accessorClass == null) {
						String accessorClassName;
						// The accessor class comes from the first method's declaring class. For
						// class acme.Foo with prefix "acme" it is
						// "acme.DynamicPackageExtensionAccessor", and with prefix "x" it is
						// "acme.DynamicFooAccessor".
						if(spec.getDeclaringClass().getPackage().getName().endsWith(prefix))
							accessorClassName = spec.getDeclaringClass().getPackage().getName() + ".DynamicPackageExtensionAccessor";
						else accessorClassName = spec.getDeclaringClass().getPackage().getName()
							+ ".Dynamic" + spec.getDeclaringClass().getSimpleName() + "Accessor";
						// A missing accessor class is reported as a ClassNotFoundException that
						// names the expected class.
						try { accessorClass = Class.forName(accessorClassName); }
						catch(Exception e) { throw new ClassNotFoundException("Expected accessor class: "+accessorClassName + ".  Was the jar packaging performed?"); }
					}
					if(spec.isElement()) {
						if(elements.length() > 0) elements += " ";
						elements += spec.getName();
					}
					else {
						if(functions.length() > 0) functions += " ";
						functions += spec.getName();
					}
				}
				// the markup an extension function gives is written as it is
				NodeList valueOfs = pageDoc.getElementsByTagName("xsl:value-of");
				for(int i = 0; functions.length() > 0 && i < valueOfs.getLength(); i++) {
					Element valueOf = (Element) valueOfs.item(i);
					// The pattern finds the prefix and a colon anywhere in select, even across
					// newlines, for example "acme:render(.)" with prefix "acme". This runs only
					// when the prefix has functions.
					if(valueOf.getAttribute("select").matches("(?s).*\\b" + Pattern.quote(prefix) + ":.*"))
						valueOf.setAttribute("disable-output-escaping", "yes");
				}
				// declare the accessor class as a xalan javaclass component for this prefix
				Element xce = ss.getOwnerDocument().createElement("xalan:component");
				// The component goes first in the stylesheet, ahead of any inlined content.
				ss.insertBefore(xce,ss.getFirstChild());
				xce.setAttribute("prefix", prefix);
				if(elements.length() > 0) xce.setAttribute("elements",elements);
				if(functions.length() > 0)  xce.setAttribute("functions",functions);
				Element xse = ss.getOwnerDocument().createElement("xalan:script");
				xce.appendChild(xse);
				xse.setAttribute("lang", "javaclass");
				xse.setAttribute("src","xalan://" + accessorClass.getName());
			}
			File outFile = File.createTempFile("ext" + System.currentTimeMillis(),".xsl");
			outFile.deleteOnExit();
			if(extPrefixes.length() > 0) ss.setAttribute("extension-element-prefixes", extPrefixes);
			XMLUtil.saveDocument(pageDoc, outFile);
			pageDoc = XMLUtil.loadDocument(outFile);
		}

		if(log.isDebugEnabled())
			log.debug("Final document after absorbing extensions is:\n"+XMLUtil.toString(pageDoc));
		// The system ID lets relative references resolve against the original stylesheet URL.
		return new DOMSource(pageDoc.getDocumentElement(), xslURL.toString());
	}

	private Element getStyleSheetElem(Document xslDoc, URL xslURL) throws TransformerException {
		// The root is matched by the literal qualified name, so it must use the "xsl" prefix;
		// otherwise a TransformerException names the URL.
		NodeList nl = xslDoc.getElementsByTagName("xsl:stylesheet");
		if(nl.getLength() > 0)  return (Element) nl.item(0);
		else throw new TransformerException("Expected xsl:stylesheet in: "+xslURL);
	}

}
