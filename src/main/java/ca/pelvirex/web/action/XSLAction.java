package ca.pelvirex.web.action;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xsl.RenderContext;

/**
 * Instances of this class represent XSL driven actions.
 * 
 */
public class XSLAction implements Action {

	private static final Logger log = Logger.getLogger(XSLAction.class);
	
	private final URL resourceURL;
	private final XSL xsl;
	
	/**
	 * Loads var/site/<forTypeName>/<actionName>.xsl and throws FileNotFoundException if it is not
	 * found. Template presence is checked once here, so the active and type templates are run only
	 * when they exist.
	 */
	public XSLAction(String forTypeName, String actionName) throws Exception {
		
		String resName = "var/site/"+forTypeName+"/"+actionName+".xsl";
		resourceURL = ResourceManager.getResource(resName);
		if (resourceURL == null)
			throw new FileNotFoundException("Expected to find resource: "+resName+".  Ensure resources are properly packaged.");
		
		xsl = XSL.getXSL(resourceURL);
		
		hasActiveTemplate = xsl.hasTemplateMatching("active");
		hasTypeTemplate = xsl.hasTemplateMatching("type");

	}
	
	private boolean hasActiveTemplate = false;
	private boolean hasTypeTemplate = false;
	private final boolean hasPositionTemplate = false;
	
	/**
	 * Serialises forObject to XML, using the template name as its element name, and transforms it
	 * with user and render parameters. Returns the trimmed output. Any failure becomes a
	 * RuntimeException that names the stylesheet.
	 */
	public String getResults(String template, Object forObject) {
		
		try {
			ClassTransformer xform = new ClassTransformer(forObject);
			xform.setElementName(template);
			String xml = xform.toString(true);
			
			if (log.isDebugEnabled()) {
				log.debug("Input to " + xsl.getSourceKey() + "\n" + xml);
			}
			
			StringWriter strOut = new StringWriter();
			Map<String, Object> params = new HashMap<String, Object>();
			
			// make sure the user is available to the context
			if (!params.containsKey("user"))
				params.put("user", Security.currentUser());
			
			// Can we get information about a rendering context and pass it along?
			RenderContext render;
			try {
				render = (RenderContext) RequestHandlerThread.getAugment("render", new RenderContext());
			} catch (IllegalThreadStateException e) {
				// instance for response thread
				render = new RenderContext();
			}
			if (!params.containsKey("render"))
				params.put("render", render);
			
			// Keeps an XML declaration out of the returned fragment.
			xsl.supressXMLHeader();
			xsl.transform(new StringReader(xml), params, strOut);
			
			String outStr = strOut.toString().trim(); 
			
			if (log.isDebugEnabled()) {
				log.debug("Output from xsl:\n" + outStr);
			}
			
			return outStr;
			
		} catch (Exception e) {
			throw new RuntimeException("Error transforming with: "+resourceURL, e);
		}
		
	}

	@Override
	public String getLabelHTML(Object forObject) {
		return getResults("label", forObject);
	}

	@Override
	public String getIconHTML(Object forObject) {
		return getResults("icon", forObject);
	}

	@Override
	public String getSupportHTML(Object forObject) {
		return getResults("support", forObject);
	}

	@Override
	public boolean isActive(Object forObject) {
		if (hasActiveTemplate) {
			String res = getResults("active", forObject);
			// Only the exact trimmed text true activates the action. Anything else, including
			// empty output, deactivates it.
			if ("true".equals(res)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
		
	@Override
	public ActionType getType(Object forObject) {
		if (hasTypeTemplate) {
			String res = getResults("type", forObject);
			ActionType t;
			try {
				// The output must match an enum constant exactly, such as Button. Any other output
				// falls back to Icon.
				t = ActionType.valueOf(res);
			} catch (IllegalArgumentException e) {
				// unknown type name, fall back to the default
				t = null;
			}
			if (t == null) {
				t = ActionType.Icon;
			}
			return t;
		} else {
			return ActionType.Icon;
		}
	}

	/**
	 * returns the position of this action.
	 * 
	 * @param forObject
	 * @return
	 */
	public int getPosition(Object forObject) {
		
		String lbl = getLabelHTML(forObject);
		// Only the first leading tag is stripped, so <b>Edit</b> becomes Edit</b>. The first
		// remaining character feeds alphaToPos, and an empty remainder throws there.
		if (lbl.startsWith("<")) {
			// it's html, remove the html
			int gtpos = lbl.indexOf(">");
			if (gtpos > -1) {
				lbl = lbl.substring(gtpos+1);
			}
		}
		
		return alphaToPos(lbl);
	}
	
	private int alphaToPos(String labelHTML) {
		
		String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		char first = labelHTML.substring(0,1).toUpperCase().charAt(0);
		
		// Spread over positions 0 to 100, around the 50 of an action without @Position: A gives 0,
		// N 50 and Z 96; a first character that is not a letter gives -3.
		return ALPHA.indexOf(first)*100/ALPHA.length();
		
	}
}
