/*
 * Resolves stylesheet includes for XSL transforms. Ordinary names are looked up as resources,
 * first beside the including stylesheet when it lies under the working directory, then under
 * lib/xsl/. Names prefixed "dynamic:" build a stylesheet on the fly: every .xsl file in the
 * directory of that name beside the base, plus those listed in a matching .list resource, are
 * merged into one document. A template named after the directory then calls each plug's same-named
 * template. A single shared instance comes from getInstance, and entity resolution is left to the
 * parser's default.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.xml.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebResolver implements URIResolver, EntityResolver {
	private static final Logger log = Logger.getLogger(WebResolver.class);
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static WebResolver instance;

	@Override
	public Source resolve(String file, String base) throws TransformerException {
		if (file.contains("dynamic")) {
			log.debug("here");
		}
		if (file.startsWith("dynamic:")) {
			return resolveDynamic(file, base);
		}
		// A null return tells the transform processor to fall back to its own resolution.
		URL resURL = resolveToURL(file, base);

		if (resURL != null) {

			if (log.isDebugEnabled()) {
				log.debug("Resolved include of " + file + " from: " + base + " to: " + resURL);
			}
			try {
				// The system id is kept so relative includes inside the resolved stylesheet
				// resolve against its URL.
				return new StreamSource(resURL.openStream(), resURL.toString());
			}
			catch (IOException e) {
				throw new RuntimeException("Error opening stream to: " + resURL, e);
			}
		}
		log.warn("No " + file + " found as resource as included from: " + base);

		return null;
	}

	private Source resolveDynamic(String file, String base) {
		String dirName = file.substring("dynamic:".length());
		String p = base;
		// If base is not a valid URL it is used as a plain file path.
		try {
			p = new URL(base).getPath();
		}
		catch (MalformedURLException e) {
		}
		// The directory sits beside the base file: base /app/xsl/main.xsl with "dynamic:plugins"
		// gives /app/xsl/plugins.
		String dirPath = new File(new File(p).getParentFile(), dirName).getAbsolutePath();
		File dirFile = new File(dirPath);

		List<String> templateNames = new ArrayList<String>();
		List<String> allPlugs = new ArrayList<String>();

		Document mainDoc = null;

		if (dirFile.exists()) {
			// The platform does not guarantee listFiles order, so which file becomes the host
			// document, and the call order, follow that listing.
			for (File curr : dirFile.listFiles()) {

				if (curr.getName().toUpperCase().endsWith(".XSL")) {
					try {
						Document styleDoc = XMLUtil.loadDocument(curr);
						// The first loaded stylesheet becomes the host document and later ones are
						// absorbed into its root.
						if (mainDoc == null) {
							mainDoc = styleDoc;
						}
						else {
							absorbStylesheet(styleDoc.getDocumentElement(), mainDoc.getDocumentElement());
						}
						// Strips four characters for ".xsl": header.xsl gives plug name "header".
						String plugName = curr.getName().substring(0, curr.getName().length() - 4);
						allPlugs.add(plugName);
						// A plug is called from the main template only if it defines a template
						// named exactly as the file; otherwise its templates are merged but not
						// invoked.
						NodeList temps = styleDoc.getDocumentElement().getElementsByTagName("xsl:template");
						for (int i = 0; i < temps.getLength(); i++) {
							Element currTemp = (Element) temps.item(i);
							if (currTemp.hasAttribute("name") && currTemp.getAttribute("name").equals(plugName)) {
								templateNames.add(plugName);
								break;
							}
						}
					}
					catch (Exception e) {
						log.warn("Error loading stylesheet from: " + curr.getAbsolutePath(), e);

					}
				}
			}
		}
		int toTrim = 0;
		try {
			// Computes the base path relative to the working directory: with cwd /app and p
			// /app/xsl/main.xsl, resBase is xsl/main.xsl and the list file is
			// xsl/plugins/plugins.list.
			toTrim = new File(".").getCanonicalFile().getAbsolutePath().length();
		}
		catch (IOException e1) {
		}
		String resBase = p.substring(toTrim + 1);
		String listFile = new File(resBase).getParentFile().getPath() + "/" + dirName + "/" + dirName + ".list";

		List<URL> toParse = new ArrayList<URL>();

		// Every resource with that name is read, so several can contribute entries.
		List<URL> listRess = ResourceManager.getResources(listFile);
		for (URL currURL : listRess) {
			try {
				String list = IOUtil.readFromURL(currURL);

				String[] lines = list.split("\n");
				for (String line : lines) {
					line = line.trim();
					// Each remaining line is resolved relative to the list file's own URL; blank
					// lines and lines starting with # are skipped.
					if (line.length() > 0 && !line.startsWith("#")) {
						toParse.add(new URL(currURL, line));
					}
				}
			}
			catch (IOException e) {
				log.warn("Error reading from: " + currURL, e);
			}
		}

		for (URL currURL : toParse) {
			try {
				String fn = new File(currURL.getFile()).getName();
				String plugName = fn.substring(0, fn.length() - 4);

				// A plug name already loaded, from the directory or an earlier list line, is
				// skipped, so directory files win over list entries.
				if (allPlugs.contains(plugName)) {
					// Ignore as already included
					log.warn("Skipping as already included: " + plugName);
				}
				else {
					allPlugs.add(plugName);
					Document styleDoc = XMLUtil.loadDocument(currURL);
					if (mainDoc == null) {
						mainDoc = styleDoc;
					}
					else {
						absorbStylesheet(styleDoc.getDocumentElement(), mainDoc.getDocumentElement());
					}
					NodeList temps = styleDoc.getDocumentElement().getElementsByTagName("xsl:template");
					for (int i = 0; i < temps.getLength(); i++) {
						Element currTemp = (Element) temps.item(i);
						if (currTemp.hasAttribute("name") && currTemp.getAttribute("name").equals(plugName)) {
							templateNames.add(plugName);
							break;
						}
					}
				}
			}
			catch (Exception e) {
				log.warn("Error loading stylesheet from: " + currURL, e);
			}
		}
		// With nothing loaded, an empty version 1.0 stylesheet root is created so the main
		// template still exists.
		if (mainDoc == null) {
			mainDoc = XMLUtil.newDocument();
			Element sse = mainDoc.createElement("xsl:stylesheet");
			sse.setAttribute("version", "1.0");
			sse.setAttribute("xmlns:xsl", "http://www.w3.org/1999/XSL/Transform");
			mainDoc.appendChild(sse);
		}
		appendMainTemplate(mainDoc.getDocumentElement(), dirName, templateNames);
		// Built without a system id, so relative includes in the merged stylesheet have no base.
		return new StreamSource(new StringReader(XMLUtil.toString(mainDoc)));
	}

	/**
	 * Appends a named template holding one xsl:call-template per collected plug, in load order.
	 */
	private void appendMainTemplate(Element styleE, String templateName, List<String> callTemplates) {

		Document styleDoc = styleE.getOwnerDocument();
		Element te = styleDoc.createElement("xsl:template");
		styleE.appendChild(te);
		te.setAttribute("name", templateName);

		for (String curr : callTemplates) {
			Element ce = styleDoc.createElement("xsl:call-template");
			te.appendChild(ce);
			ce.setAttribute("name", curr);
		}

	}

	/**
	 * Copies only root attributes the target lacks, so the host document's values win on conflict,
	 * then deep-imports every child node to the end of the target.
	 */
	private void absorbStylesheet(Element importE, Element outE) {
		NamedNodeMap attrs = importE.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attrNode = attrs.item(i);
			if (!outE.hasAttribute(attrNode.getNodeName())) {
				outE.setAttribute(attrNode.getNodeName(), attrNode.getNodeValue());
			}
		}
		NodeList cns = importE.getChildNodes();
		for (int i = 0; i < cns.getLength(); i++) {
			Node toAdd = cns.item(i);
			outE.appendChild(outE.getOwnerDocument().importNode(toAdd, true));
		}
	}

	public URL resolveToURL(String file, String base) {
		if (base == null) {
			try {
				base = new File(".").toURL().toString();
			}
			catch (IOException e) {
				base = "";
			}
		}

		URL resURL = null;

		try {
			String baseDir = new File(".").getCanonicalPath();
			if (base.startsWith("file:" + baseDir)) {
				int pos = base.lastIndexOf("/");
				String trimBase = base;

				if (pos > -1) {
					trimBase = base.substring(0, pos);
				}
				String sameDirFile = trimBase.substring(("file:" + baseDir).length() + 1) + "/" + file;
				resURL = ResourceManager.getResource(sameDirFile);
			}
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}

		if (resURL == null) {
			resURL = ResourceManager.getResource("lib/xsl/" + file);
		}
		return resURL;
	}

	public static WebResolver getInstance() {
		if (instance == null) {
			instance = new WebResolver();
		}
		return instance;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return null;
	}

}
