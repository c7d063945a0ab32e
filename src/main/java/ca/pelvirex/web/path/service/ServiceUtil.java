/*
 * Makes sure that a service XSL stylesheet contains an xsl:template whose match attribute equals a
 * given name. When none exists, it generates one with method.xsl, appends it under the stylesheet
 * root and writes the whole stylesheet out. The File, URL and short overloads all lead to the
 * six-argument verifyTemplateMatching. That method records, per stylesheet key, the template names
 * already checked, so each pair is processed once for the life of the static map.
 * createServiceXSLFile separately generates a complete stylesheet from a service specification
 * through service.xsl. Both paths turn the generator's "gen-" prefixes into "xsl:".
 */
package ca.pelvirex.web.path.service;

import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Service;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceUtil
{
  private static final Logger log = Logger.getLogger(ServiceUtil.class);
  /**
   * Key is a working-directory-relative path or a URL string. Value lists template names already
   * found or added. Entries are never removed, so a later edit to a stylesheet is not rechecked.
   */
  private static Map<Object, List<String>> verifiedTemplatesByKey = new HashMap<Object, List<String>>();

  public static void verifyTemplateMatching(File svcXSLFile, String name, Object templateInput) throws Exception
  {
    verifyTemplateMatching(svcXSLFile, name, templateInput, null);
  }

  /**
   * The file is also the output target, so a missing template is written back into this same
   * stylesheet.
   */
  public static void verifyTemplateMatching(File svcXSLFile, String name, Object templateInput, Document sampleInput)
   throws Exception
  {
    //make the key the file's path relative to the working directory
    int pos = new File(".").getAbsolutePath().length() - 1;
    // With the working directory "/work/proj", "/work/proj/." gives pos 11, so
    // "/work/proj/src/a.xsl" becomes the key "src/a.xsl", which new File(key) later resolves back
    // to the file.
    Object key = svcXSLFile.getAbsolutePath().substring(pos);
    verifyTemplateMatching(
     key, new FileInputStream(svcXSLFile), name, templateInput, svcXSLFile, sampleInput);
  }

  /**
   * The key is the URL string. The output goes to the URL path under src/java, or src if that is
   * missing, e.g. "/xsl/a.xsl" becomes "src/java/xsl/a.xsl".
   */
  public static void verifyTemplateMatching(URL svcXSLURL, String name, Object templateInput) throws Exception
  {
    //find the src directory for writing the updated xsl to
    File baseDir = new File("src/java");
    if (!baseDir.exists())
    {
      baseDir = new File("src");
    }
    // Creates the chosen directory if it is absent, so the later write has a parent.
    baseDir.mkdirs();

    File svcXSLFile = new File(baseDir, svcXSLURL.getPath());

    verifyTemplateMatching(svcXSLURL.toString(), svcXSLURL.openStream(), name, templateInput, svcXSLFile, null);
  }

  public static void verifyTemplateMatching(
   Object key, InputStream in, String templateName, Object methodInput, File outFile, Document sampleInput)
   throws Exception
  {
    List<String> verified = verifiedTemplatesByKey.get(key);
    if (verified == null)
    {
      verified = new ArrayList<String>();
      verifiedTemplatesByKey.put(key, verified);
    }
    // Only the first request for a key and template name loads and inspects the stylesheet.
    if (!verified.contains(templateName))
    {
      log.info("Loading xsl from: " + key);
      Document doc = XMLUtil.loadDocument(in);

      boolean found = false;
      /**
       * If the xsl being loaded is a file, check for includes
       */
      File base = new File("" + key);
      // Includes are searched only when the key names an existing file, which is how keys from the
      // File overload resolve.
      if (base.exists())
      {
        // getElementsByTagName matches the literal tag name, so only includes written with the
        // "xsl" prefix are seen.
        NodeList includeNodes = doc.getElementsByTagName("xsl:include");
        for (int i = 0; i < includeNodes.getLength(); i++)
        {
          Element curr = (Element) includeNodes.item(i);
          String href = curr.getAttribute("href");
          if (href != null)
          {
            // includes are relative to the including file's directory
            File includeSrc = new File(base.getParentFile(), href);
            // Missing include files are skipped without a message.
            if (includeSrc.exists())
            {
              Document incDoc = XMLUtil.loadDocument(includeSrc);
              // Only one level deep: includes inside included files are not examined.
              found = verifyTemplateInDoc(incDoc, templateName);
              if (found)
              {
                verified.add(templateName);
                // A template found in an include needs no generation, so the main stylesheet is
                // left unwritten.
                return;
              }
            }

          }
        }

      }

      // The stylesheet's own templates are checked only after the included files.
      found = verifyTemplateInDoc(doc, templateName);

      //not matched, add it
      if (!found)
      {
        // Resolved against the working directory, like the service.xsl path used by
        // createServiceXSLFile.
        File mXSLFile = new File("lib/xsl/templates/service/method.xsl");
        XSL mXSL = XSL.getXSL(mXSLFile);

        Document mDoc;
        // A supplied input object is serialized to XML as the generator's input. Otherwise a
        // minimal <create template page> element is built, with an optional deep copy of the
        // sample input.
        if (methodInput != null)
        {
          mDoc = new ClassTransformer(methodInput).toDocument();
        }
        else
        {
          mDoc = new DocumentImpl();
          Element e = mDoc.createElement("create");
          e.setAttribute("template", "" + templateName);
          e.setAttribute("page", "" + key);
          mDoc.appendChild(e);

          if (sampleInput != null)
          {
            Element sampleElement = mDoc.createElement("sample");
            e.appendChild(sampleElement);
            // importNode is needed because the sample's nodes belong to another document.
            sampleElement.appendChild(mDoc.importNode(sampleInput.getDocumentElement(), true));
          }
        }
        if (log.isDebugEnabled())
        {
          log.debug("Method xml:" + XMLUtil.documentToString(mDoc));
        }

        // The generated nodes land under the stylesheet's root element, after its existing
        // templates.
        mXSL.transform(new DOMSource(mDoc), null, new DOMResult(doc.getDocumentElement()));
        String docStr = XMLUtil.documentToString(doc);
        // The replacement covers the whole text, so any "gen-" in attributes or text also becomes
        // "xsl:".
        docStr = docStr.replace("gen-", "xsl:");
        // The entire stylesheet is rewritten, not just the new template.
        IOUtil.write(docStr, outFile);
        log.info("Added template named: " + templateName + " to: " + outFile.getAbsolutePath());
      }
      else
      {
        log.debug("Already had template match=" + templateName);
      }

      // The name is recorded both when it was found and when it was just added.
      verified.add(templateName);
    }
  }

  /**
   * The comparison is exact: match="ns:Foo" or "Foo|Bar" does not count as a template for "Foo".
   */
  private static boolean verifyTemplateInDoc(Document doc, String templateName)
  {
    boolean found = false;
    NodeList templateNodes = doc.getElementsByTagName("xsl:template");
    for (int i = 0; i < templateNodes.getLength(); i++)
    {
      Element curr = (Element) templateNodes.item(i);
      String matching = curr.getAttribute("match");
      // DOM returns "" for a missing attribute, so a template without a match attribute never
      // equals a non-empty name.
      if ((matching != null) && matching.equals(templateName))
      {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Overwrites svcXSLFile with a stylesheet generated from the specification of the service class.
   */
  public static void createServiceXSLFile(File svcXSLFile, Class<? extends Service> svcClass)
   throws TransformerException, SpecificationException, ClassNotFoundException, IOException
  {
    XSL xsl = XSL.getXSL(new File("lib/xsl/templates/service/service.xsl"));
    log.debug("Creating new service presenter from: " + xsl.getSourceKey());

    ServiceSpecification spec = LocalServices.getInstance().getServiceSpecification(svcClass);
    // The specification object is serialized to XML to serve as the transform input.
    String specXML = new ClassTransformer(spec).toString();
    if (log.isDebugEnabled())
    {
      log.debug("Input xml:\n" + specXML);
    }

    StringWriter outXSLWriter = new StringWriter();

    xsl.indent();

    // Indenting and suppressing the header leave a bare fragment that can be wrapped by the
    // stylesheet element below.
    xsl.supressXMLHeader();

    xsl.transform(new StringReader(specXML), null, outXSLWriter);

    // The wrapper supplies the stylesheet root with the xsl and java namespace declarations, and
    // excludes the java prefix from the output.
    String outXSL =
     "<xsl:stylesheet\n" + "  xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n" + "  version=\"1.0\"\n"
     + "  xmlns:java=\"http://xml.apache.org/xslt/java\"\n" + "  exclude-result-prefixes=\"java\"\n" + ">\n"
     + outXSLWriter.toString() + "</xsl:stylesheet>";
    // service.xsl writes "gen-" elements so that its output isn't treated as its own instructions;
    // they are turned back into xsl: here.
    outXSL = outXSL.replace("gen-", "xsl:");

    IOUtil.write(outXSL, svcXSLFile);
    log.info("Wrote new service xsl: " + svcXSLFile.getAbsolutePath());
  }

  /**
   * Shortcut with no template input and no sample, so a bare <create> document drives generation.
   */
  public static void verifyTemplateMatching(File xslFile, String templateName) throws Exception
  {
    verifyTemplateMatching(xslFile, templateName, null);
  }

  /**
   * No template input, so generation uses the <create> element carrying the given sample.
   */
  public static void verifyTemplateMatching(File xslFile, String templateName, Document sampleInput)
   throws Exception
  {
    verifyTemplateMatching(xslFile, templateName, null, sampleInput);
  }
}
