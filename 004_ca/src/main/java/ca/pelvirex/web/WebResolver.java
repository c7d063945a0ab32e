package ca.pelvirex.web;

import ca.pelvirex.java.packager.resource.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebResolver implements URIResolver, EntityResolver {
	
	private static final Logger log = Logger
			.getLogger(WebResolver.class);

	
	@Override
	public Source resolve(String file, String base) throws TransformerException {
		if(file.contains("libalbum.xsl"))
			log.debug("here");
		URL resURL = resolveToURL(file,base);
		if (resURL != null) {
			if (log.isDebugEnabled())
				log.debug("Resolved include of "+file+" from: "+base+" to: "+resURL);
			try {
				StreamSource ss = new StreamSource(resURL.openStream(),resURL.toString());
				return ss;
			} catch (IOException e) {
				throw new RuntimeException("Error opening stream to: "+resURL,e);
			}
		}
		log.warn("No "+file+" found as resource as included from: "+base);
		return null;
	}

	
	public URL resolveToURL(String file, String base) {
		if (base == null) {
			try {
				base = new File(".").toURL().toString();
			} catch (IOException e) {
				base = "";
			}
		}
		URL resURL = null;
		try {
			String baseDir = new File(".").getCanonicalPath();
			if (base.startsWith("file:"+baseDir)) {
				int pos = base.lastIndexOf("/");
				String trimBase = base;
				if (pos > -1) {
					trimBase = base.substring(0,pos);
				}
				String sameDirFile = trimBase.substring(("file:"+baseDir).length()+1)+"/"+file;
				resURL = ResourceManager.getResource(sameDirFile);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(resURL == null)
			resURL = ResourceManager.getResource("lib/xsl/"+file);
		return resURL;
	}

	private static WebResolver instance;

	public static WebResolver getInstance() {
		if(instance == null)
			instance = new WebResolver();
		return instance;
	}

	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		return null;
	}
	
}
