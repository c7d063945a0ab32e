/*
 * Builds an HTML listing for a requested directory under the HTML base. canHandle stores the
 * decoded path in a field, and handle later lists that stored path, so both calls must run in that
 * order on one instance. doListing places the listing between the header and footer of the site
 * page template.
 */
package ca.pelvirex.web.path.file;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.path.FileBasedPathHandler;
import ca.pelvirex.web.path.page.PagePathHandler;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.web.theme.ThemeManager;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import xsl.RenderContext;

@Position(97)
public class DirectoryListingContentPathHandler extends FileBasedPathHandler {

	private static final Logger log = Logger.getLogger(DirectoryListingContentPathHandler.class);

	private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	private File content;

	private String path;


	@Override
	public boolean canHandle(String path) {
		// Only "%20" is turned back into a space; other percent escapes stay as they are.
		path = path.replaceAll("%20", " ");
		this.path = path;
		File staticFile;
		if(path == null || path.length() == 0) {
			staticFile = ServletRunner.htmlBaseFile();
			path = "/";
		}
		else staticFile = new File(ServletRunner.htmlBaseFile(), path);
		// Canonical paths resolve "..", so a request such as "../etc" that leads outside the base
		// is refused before anything is listed.
		if(!isWithinBase(ServletRunner.htmlBaseFile(), staticFile)) return false;
		return(staticFile.exists() && staticFile.isDirectory());
	}

	private static boolean isWithinBase(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The added separator keeps a sibling such as "/srv/html2" from counting as inside
			// "/srv/html". The equals test accepts the base itself, and an IOException counts as
			// outside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		}
		catch(IOException e) {
			return false;
		}
	}

	@Override
	protected Object handle(PrintWriter w) throws IOException, WebException {
		doListing(w, path);
		return null;
	}


	/**
	 * Output is the template header, then the listing, then the template footer. When the site
	 * template is missing, fails or lacks PAGE_TAG, the header and footer stay empty and only the
	 * bare listing is sent.
	 */
	protected void doListing(PrintWriter out, String path) throws IOException, WebException {
		if(path == null || path.length() == 0)
			path = "/";
		String header ="";
		String footer = "";
		URL siteXSLURL = ThemeManager.getSitePageTemplateURL();
		if(siteXSLURL == null)
			log.warn("Could not find site template.\nTransforming directly.");
		else {
			try {
				Document xmlDoc = PagePathHandler.getXML(request,response,params);
				String xml = XMLUtil.documentToString(xmlDoc);
				log.debug("XML:\n"+xml);

				RenderContext render = new RenderContext();

				Map<String, Object> templateParams = new HashMap<String,Object>();
				templateParams.put("user", Security.getCurrentUser());
				templateParams.put("render", render);

				XSL siteXSL = XSL.getXSL(siteXSLURL);
				siteXSL.supressXMLHeader();

				StringWriter writer = new StringWriter();
				siteXSL.transform(new StringReader(xml), templateParams, writer);
				String t = "" + writer;
				// The rendered page is split at PAGE_TAG: the text before it becomes the header
				// and the text after it the footer.
				int pos = t.indexOf(PagePathHandler.PAGE_TAG);
				if(pos == -1) log.warn("Could not find "+XMLUtil.escape(PagePathHandler.PAGE_TAG)+" in: "+siteXSLURL);
				else {
					header = t.substring(0,pos);
					footer = t.substring(pos + PagePathHandler.PAGE_TAG.length()+1);
				}
			}
			catch(Exception e) { e.printStackTrace(); }
		}

		response.setContentType(MimeType.TEXT_HTML.toString());
		out.println(header);

		ItemContainer items = new ItemContainer(path);
		URL dirXSLURL = ThemeManager.getSiteDirectoryListingURL();
		if(dirXSLURL == null) {
			log.info("Delivering hardcoded directory listing.  To customize, create xsl: var/site/dir.xsl");
			out.println(""+items);
		}
		else {

			try {
				// The ItemContainer is turned into XML for the directory XSL. Unlike template
				// errors, which are only printed, a failure here aborts the request as a
				// WebException.
				String xml = new ClassTransformer(items).toString();
				if(log.isDebugEnabled()) log.debug("Listing xml for: " + path + "\n" + xml);
				XSL dirXSL = XSL.getXSL(dirXSLURL);
				dirXSL.supressXMLHeader();
				dirXSL.transform(xml, out);
			}
			catch(Exception e) {
				throw new WebException("Error transforming listing of: " + path, e);
			}
		}
		out.println(footer);
	}


}
