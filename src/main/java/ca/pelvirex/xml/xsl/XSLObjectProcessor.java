package ca.pelvirex.xml.xsl;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.security.Security;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders an object through a stylesheet resource: the object's XML, under the given root
 * element name, is transformed with the current user as parameter "user"; the trimmed output is
 * the text.
 */
public class XSLObjectProcessor {
	private final Object context;
	private final String templateResource;
	private final String rootName;
	private final Map<String, Object> params;

	/**
	 * @param templateResource a resource path such as "var/templates/email/join.xsl"
	 * @param rootName the element name the object is written under, which picks the template
	 * @param params stylesheet parameters, or null
	 */
	public XSLObjectProcessor(Object context, String templateResource, String rootName, Map<String, Object> params) {
		this.context = context;
		this.templateResource = templateResource;
		this.rootName = rootName;
		this.params = params;
	}

	@Override
	public String toString() {
		try {
			URL res = ResourceManager.getResource(templateResource);
			if (res == null) {
				throw new FileNotFoundException(templateResource);
			}
			XSL xsl = XSL.getXSL(res);
			xsl.supressXMLHeader();
			String xml = new ClassTransformer(context).setElementName(rootName).toString(true);
			Map<String, Object> p = new HashMap<String, Object>();
			if (params != null) {
				p.putAll(params);
			}
			if (!p.containsKey("user")) {
				p.put("user", Security.currentUser());
			}
			StringWriter out = new StringWriter();
			xsl.transform(new StringReader(xml), p, out);
			return out.toString().trim();
		} catch (Exception e) {
			throw new RuntimeException("Error rendering " + rootName + " with " + templateResource, e);
		}
	}
}
