/*
 * Replaces each include element in a page document with the result of running an XSL over the
 * include's own content. The content is rewrapped in an element named after the operation. It is
 * then transformed by the stylesheet that href points to, or by the page's own stylesheet when
 * href is empty. The output, held in a span, takes the include element's place.
 */
package ca.pelvirex.web.path.page.inc;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.web.path.page.DOMTagProcessor;
import ca.pelvirex.web.path.page.PagePathHandler;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IncludeTagProcessor extends DOMTagProcessor {
    private static final Logger log = Logger.getLogger(IncludeTagProcessor.class);

    public IncludeTagProcessor() {
        super("include");
    }

    @Override
    public void postProcess(final Element curr, final XSL sourceXSL, final Map<String, Object> templateParams, String inputXML) throws Exception, Throwable {
        if (log.isDebugEnabled()) {
            log.debug("Processing: " + XMLUtil.elementToString(curr));
        }
        String href = curr.getAttribute("href");
        XSL incXSL;
        // The operation comes from the op attribute, else the request's op parameter, else index.
        String op = curr.getAttribute("op");
        if (op == null || op.length() == 0) {
            op = RequestHandlerThread.getParams().getString("op", null);
        }
        if (op == null || op.length() == 0) {
            op = "index";
        }
        if ("".equals(href)) {
            incXSL = sourceXSL;
        }
        else {
            incXSL = getXSL(href, sourceXSL);
        }
        // Strip the outer element and wrap the content in an element named after the op.
        int startPos = inputXML.indexOf(">");
        // Cuts from after the first > to before the last <, so <include
        // href='a.xsl'><row/></include> becomes <op><row/></op>; input with no > is wrapped whole.
        if (startPos != -1) {
            inputXML = inputXML.substring(startPos + 1);
            int endPos = inputXML.lastIndexOf("<");
            if (endPos != -1) {
                inputXML = inputXML.substring(0, endPos);
            }
        }
        inputXML = "<op>" + inputXML + "</op>";

        if (log.isDebugEnabled()) {
            log.debug("include input xml: " + inputXML);
        }
        Document doc = XMLUtil.loadDocument(inputXML);
        Element wrapper = doc.getDocumentElement();
        Element opE = doc.createElement(op);
        // appendChild moves each node out of the wrapper, so the loop ends when the wrapper is
        // empty; with op list the document becomes <list><row/></list>.
        while (wrapper.getFirstChild() != null) {
            opE.appendChild(wrapper.getFirstChild());
        }
        doc.replaceChild(opE, wrapper);
        if (PagePathHandler.canRecordXML()) {
            PagePathHandler.recordXML(RequestHandlerThread.getURLString(), "inc:" + XMLUtil.elementToString(curr), XMLUtil.elementToString(doc.getDocumentElement()));
        }
        // The span is created in the page's own document, so the result can replace curr there
        // without importing nodes.
        Element xformed = curr.getOwnerDocument().createElement("span");
        incXSL.transform(new DOMSource(doc.getDocumentElement()), templateParams, new DOMResult(xformed));
        if (log.isDebugEnabled()) {
            log.debug("Include tag result:\n" + XMLUtil.elementToString(xformed) + " from: " + incXSL.getSourceKey());
        }
        // Replace the include tag with the transformed result.
        curr.getParentNode().replaceChild(xformed, curr);
    }

    /**
     * Resolves href against the directory of the source stylesheet's key, makes it relative to the
     * working directory when it lies under it, turns backslashes into slashes, and trims it to the
     * part from html onward. With working directory /opt/run, key /srv/app/html/p/a.xsl and href
     * inc/b.xsl, the result is html/p/inc/b.xsl. A name the resource manager cannot find raises
     * FileNotFoundException.
     */
    private XSL getXSL(final String href, final XSL sourceXSL) throws IOException, TransformerException {
        String pre = new File(".").getCanonicalPath();
        String src = new File(new File(sourceXSL.getSourceKey() + "").getParentFile(), href).getAbsolutePath();
        if (src.startsWith(pre)) {
            src = src.substring(pre.length() +  1);
        }
        src = src.replaceAll("\\\\", "/");
        int pos = src.indexOf("/html");
        if (pos > -1) {
            src = src.substring(pos + 1);
        }
        URL url = ResourceManager.getResource(src);
        if (url != null) {
            return XSL.getXSL(url);
        }
        throw new FileNotFoundException("Could not find include resource: " + url + " from: " + href + " rel: " + sourceXSL.getSourceKey());
    }

}
