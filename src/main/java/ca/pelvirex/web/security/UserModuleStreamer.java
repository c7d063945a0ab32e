/*
 * Renders HTML for each registered UserModule class by running a per-class XSL stylesheet over a
 * small XML document built from the request parameters. The stylesheet is looked up on the
 * classpath by class path plus .xsl. If it is not there, the code looks in source directories.
 * When the file is missing there, it copies a generic module template into place and uses that.
 * Every module's output goes to the same writer, in the collection's iteration order.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.stream.ResultWriter;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders each registered UserModule as HTML through its own XSL.
 */
public class UserModuleStreamer implements ResultWriter {
  private static final Logger log = Logger.getLogger(UserModuleStreamer.class);

  public void write(PrintWriter out, Element streamElem, QueryParams params)
      throws WebException, IOException {
    // Defaults to "view" and becomes the root element name passed to each stylesheet.
    String type = params.getString("type", "view");

    Collection<Class<? extends UserModule>> moduleClasses = Security
        .getUserModuleClasses();

    ClassLoader loader = UserModuleStreamer.class.getClassLoader();
    for (Class<?> curr : moduleClasses) {
      // For example, class a.b.Foo maps to resource a/b/Foo.xsl.
      String xslName = curr.getName().replaceAll("\\.", "/") + ".xsl";
      URL xslURL = loader.getResource(xslName);
      if (xslURL != null) {
        transform(out, params, xslURL, type);
      } else {
        // try to autobuild
        File xslFilePath = new File("src/" + xslName);
        // Picks src/ first, then src/java/, by whether the package directory exists; both are
        // relative to the working directory.
        if (!xslFilePath.getParentFile().exists())
          xslFilePath = new File("src/java/" + xslName);
        if (!xslFilePath.getParentFile().exists()) {
          // With neither package directory present, the module is skipped with only a warning and
          // contributes no HTML.
          log.warn("No xsl found for UserModule: " + curr.getName()
              + ".  Create file: " + xslName + " within jar");
        } else if (!xslFilePath.exists()) {
          // The package directory exists but the stylesheet does not, so a template is copied in,
          // logged and used right away for this request.
          String templateName = "lib/xsl/templates/module.xsl";
          URL templateURL = loader.getResource(templateName);
          if (templateURL == null) {
            // Falls back from lib/ to WEB-INF/lib/ when the first resource is absent.
            templateName = "WEB-INF/lib/xsl/templates/module.xsl";
            templateURL = loader.getResource(templateName);
          }
          if (templateURL != null) {
            IOUtil.copy(templateURL.openStream(), new FileOutputStream(
                xslFilePath), true);
            log.info("Created new module template for: " + curr.getName()
                + " as: " + xslFilePath.getAbsolutePath());
            transform(out, params, xslFilePath.toURI().toURL(), type);
          } else {
            log.warn("Could not find user module xsl template as: "
                + templateName);
          }
        }
      }
    }
  }

  public String getContentType() {
    return "text/html";
  }

  private void transform(PrintWriter out, QueryParams params, URL xslURL,
      String type) throws WebException {
    try {
      XSL xsl = XSL.getXSL(xslURL);
      Document doc = XMLUtil.newDocument();
      Element e = doc.createElement(type);
      doc.appendChild(e);
      params.toElement(doc, e);
      xsl.transform(XMLUtil.documentToString(doc), out);
    } catch (Exception e) {
      // Every failure, including loading the stylesheet, is wrapped in a WebException naming the
      // stylesheet URL.
      throw new WebException("Error creating html for from " + xslURL, e);
    }
  }

  public String getFilename() {
    return null;
  }
}
