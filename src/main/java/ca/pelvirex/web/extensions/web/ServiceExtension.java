/*
 * Renders a service call embedded in a page element into a list of XML nodes. service() splits the
 * signature into class and method and gathers catch/on handlers from the element's children. It
 * then resolves the method specification through LocalServices, parses request parameters into
 * arguments and invokes the method. The result, or a caught exception, goes under a root element
 * named by op and through an XSL stylesheet, and the stylesheet's output nodes are returned. The
 * request, response, parameters, render context and XSL parameters all come from
 * RequestHandlerThread, and the element being processed from the inherited extElem.
 */
package ca.pelvirex.web.extensions.web;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Service;
import ca.pelvirex.service.http.HttpServiceRequestHandler;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.QueryParamsParser;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.extension.Extension;
import ca.pelvirex.web.path.page.ExtensionStylesheetModifier;
import ca.pelvirex.web.path.page.PagePathHandler;
import ca.pelvirex.web.path.page.ServiceTagProcessor;
import ca.pelvirex.web.path.service.ServiceUtil;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xsl.RenderContext;

public class ServiceExtension extends Extension {
  /**
   * Maps one exception name from a catch/on child to the op whose stylesheet template should
   * render that exception instead of the normal result.
   */
  public static class Catcher {
    public String exceptName;
    public String op;
    
    public Catcher() {}
    
    public Catcher(String exceptName, String op) {
      this.exceptName = exceptName;
      this.op = op;
    }
    
    public String msg;
  }

  private static final Logger log = Logger.getLogger(ServiceExtension.class);
  
  /**
   * Handles a svc element; op names the result root element, sig is the qualified method
   * signature, and href optionally points to a stylesheet relative to the current page.
   */
  @IsElement
  public NodeList service(String op, String sig, String href) throws Throwable
  {
    log.debug("<svc op=" + op + " sig=" + sig + ">");
    
    if(sig == null || sig == "") throw new SpecificationException("expected sig as element of &lt;svc");
    Class<? extends Service> serviceClass;
    
    // A signature without parentheses is treated as a no-argument call, so "com.x.Cart.list"
    // becomes "com.x.Cart.list()".
    int pos = sig.indexOf("(");
    if(pos == -1){sig = sig+"()";pos=sig.indexOf("(");}
    
    // The last dot before the parenthesis separates class from method, so "com.x.Cart.add(int)"
    // gives className "com.x.Cart" and methodSig "add(int)".
    pos = sig.substring(0,pos).lastIndexOf(".");
    if(pos==-1)throw new SpecificationException("Could not find class name in signature: "+ sig);
    
    String className = sig.substring(0,pos);
    String methodSig = sig.substring(pos+1);
    
    try {
      serviceClass = (Class<? extends Service>) Class.forName(className);
    } catch(ClassNotFoundException e) {
      String svcClasses = "";
      for(ServiceSpecification spec : LocalServices.getInstance().listServices()) {
        svcClasses = svcClasses + "\n  " + spec.getServiceClassAsString(); 
      }
      log.warn("Could not find service class: " + className + "\n" +
          "known service classes: " + svcClasses);
      throw e;
    }
    
    Map<String, Catcher> catcherByExceptName = null;
    // "catch" children take precedence; "on" children are read only when no "catch" child exists.
    NodeList catchElems = getChildElementsByTagName("catch");
    if(catchElems.getLength()==0){
      catchElems = getChildElementsByTagName("on");
    }
    pos = 0;
    if(catchElems.getLength()>0) {
      catcherByExceptName = new HashMap<String, Catcher>();
      while(pos < catchElems.getLength()) {
        Element catchElem = (Element) catchElems.item(pos++);
        String exceptName = catchElem.getAttribute("exception");
        // The "except" attribute is accepted as a fallback spelling when "exception" is empty;
        // entries with neither are skipped with a warning.
        if(exceptName==null || exceptName.length()==0) {
          exceptName = catchElem.getAttribute("except");
        }
        if(exceptName==null || exceptName.length()==0) {
            log.warn("Expected exception attribute in catch.\n" +
                     " block: " + XMLUtil.elementToString(catchElem) +"\n" +
                     " within: " + extElem.getSystemId());
            continue;
        }
        String catchOp = catchElem.getAttribute("op"); 
        if(catchOp==null) {
          log.warn("Expected op attribute in catch.\n" +
              " block: " + XMLUtil.elementToString(catchElem) +"\n" +
              " within: " + extElem.getSystemId());
          continue;
        }
        Catcher catcher = new Catcher(exceptName, catchOp);
        // Keys are upper-cased so that lookup ignores case, and a later entry with the same name
        // replaces an earlier one.
        catcherByExceptName.put(catcher.exceptName.toUpperCase(), catcher);
      }
    }
    
    ServiceSpecification svcSpec;
    try {
      svcSpec = LocalServices.getInstance().getServiceSpecification(serviceClass);
    } catch(PermissionDeniedException e) {
      log.warn("\n\nPermission denied to: " + Security.currentUser().getName()
          + " while processing");
      throw e;
    }
    
    MethodSpecification mSpec;
    try {
      mSpec = svcSpec.getMethodSpecBySig(methodSig);
    } catch(IllegalArgumentException e) {
      log.warn( "Service method not found: "+className+"."+methodSig, e);
      // Users allowed to edit the service are redirected to a page for creating the missing
      // method; everyone else gets the exception.
      if(HttpServiceRequestHandler.canEditService(serviceClass)) {
        throw new RedirectException(HttpServiceRequestHandler
            .getRedirectToCreateURL(e.getMessage(), serviceClass, methodSig));
      } else {
        throw e;
      }
    } catch(SecurityException e) {
      String msg = "Security exception tring to invoke: " + className +"."+methodSig;
      log.warn("\n\n!!!" + msg + "\n");
      
      // The session message offers a permission-request link only when the administrator has an
      // email address.
      User admin = Security.getAdministratorUser();
      String email = "";
      if(admin.getEmail()!=null){
        email = " or <a href=''>request the permission</a> from the administrator";
      }
      RequestHandlerThread.setSessionMessage(
          "Permission denied: " + e.getMessage() + ".  Please login" + email +".");

      throw e;
    } 

    // parse arguments
    QueryParams params = QueryParams.getCurrentParams();
    // Child nodes of the svc element are added to the current request parameters, so they feed the
    // argument parser together with the request's own values.
    params.absorbElements(extElem.getChildNodes());
    ArgumentContext ctx = new QueryParamsParser().parse(mSpec, params);
    
    // execute service
    Class<? extends Service> svcClass = (Class<? extends Service>) Class.forName(className);
    Service svc = LocalServices.getInstance().takeService(svcClass);
    boolean caughtError = false;
    Object val;
    
    try {
       val = mSpec.invoke(svc, ctx);
    } catch(Exception e) {
      if(catcherByExceptName==null) {
        throw e;
      } 
      // An exception matches on its fully qualified name first, then on its simple name;
      // subclasses do not match a catcher for their parent.
      Catcher catcher = catcherByExceptName.get(e.getClass().getName().toUpperCase());
      if(catcher == null) {
        catcher = catcherByExceptName.get(e.getClass().getSimpleName().toUpperCase());
      }
      if(catcher==null) {
        throw e;
      }
      // A handled exception replaces both the op and the result, so its own template renders it.
      op = catcher.op;
      val = e;
      caughtError = true;
    }
    
    if(op == null || op.trim().length() == 0) {
      throw new SpecificationException("Expected 'op' attribute within 'svc' or 'catch'");
    }
    
    // transform the result of the call
    Document svcXML = new DocumentImpl();
    Element root = svcXML.createElement(op);
    svcXML.appendChild(root);
    PagePathHandler.addEnv(svcXML, root, RequestHandlerThread.getRequest(),
        RequestHandlerThread.getResponse(), params);
    String urlStr = RequestHandlerThread.getURLString();
    // The page is looked up under the HTML base first, then under "html/" plus the URL path; the
    // stylesheet falls back to this page when no href applies.
    String origPageURL = ServletRunner.htmlBase() + new URL(urlStr).getPath();
    URL origURL = ResourceManager.getResource(origPageURL);
    if(origURL == null) {
      origURL = ResourceManager.getResource("html/" + new URL(urlStr).getPath());
    }
    if(origURL == null) throw new FileNotFoundException("Expected to find file or resource: " + origPageURL);      

    boolean useServiceXSL = (op==null || op.trim().length()==0);
    
    XSL xsl;
    if(useServiceXSL) {
      op = mSpec.getName();
      xsl = getServiceXSL(svcClass, mSpec);
    } else {
      // The href is resolved relative to the page's directory, and it is ignored when an exception
      // was caught, so the page itself renders the catcher's op.
      if(href!=null && href.length() > 0 && ! caughtError) {
        String pagePath = origURL.toString();
        // Drops the "file:" prefix, keeping the leading slash: "file:/srv/app/x.html" becomes
        // "/srv/app/x.html".
        if(pagePath.startsWith("file:/")) {
          pagePath = pagePath.substring(5);
        }
        if(pagePath.contains("!/")) {
          // archive url: keep only the part below WEB-INF
          String upPath = pagePath.toUpperCase();
          if(upPath.contains("!/WEB-INF/")) {
            // Adding 10 skips the "!/WEB-INF/" marker itself, leaving the path inside the archive.
            pagePath = pagePath.substring(upPath.indexOf("!/WEB-INF/") + 10);
          }
        }
        String pwd = new File(".").getCanonicalPath();
        // For a page under the working directory's parent but not under the working directory,
        // both the parent prefix and the next directory are stripped, leaving a relative path.
        if(!pagePath.startsWith(pwd)) {
          String ppath = new File(".").getCanonicalFile().getParentFile().getCanonicalPath();
          if ( pagePath.startsWith(ppath)) {
            pagePath = pagePath.substring(ppath.length() + 1);
            pagePath = pagePath.substring(pagePath.indexOf("/") + 1, pagePath.length());
          }
        }
        // Example: page "/srv/app/html/shop/cart.html" with href "item.xsl" gives tryLoc
        // "/srv/app/html/shop/item.xsl", which becomes "html/shop/item.xsl" when the working
        // directory is "/srv/app".
        String rel = new File(pagePath).getParentFile().getCanonicalPath();
        if(!rel.endsWith("/")) {
          rel = rel + "/";
        }
        String tryLoc = rel + href;
        if(tryLoc.startsWith("..")) {
          throw new RuntimeException("invalid href");
        }
        // Paths with ".." segments are canonicalised before stripping the working directory, so
        // the prefix comparison sees the resolved location.
        if(tryLoc.contains("..")) {
          tryLoc = new File(tryLoc).getCanonicalPath();
        }
        if(tryLoc.startsWith(pwd)) {
          tryLoc = tryLoc.substring(pwd.length() + 1); 
        }
        tryLoc = tryLoc.replace("\\", "/");
        tryLoc = tryLoc.replace("//", "/");
        URL tryURL = ResourceManager.getResource(tryLoc);
        if(tryURL == null) {
          String htmlBase = rel;
          // Fallback rebuilds the location from the part of the directory after "html/": for rel
          // "/srv/app/html/shop/" this tries "html/shop/item.xsl".
          pos = htmlBase.indexOf("html/");
          if(pos > 1) {
            htmlBase = rel.substring(pos + 5);
            while(htmlBase.endsWith("/")) {
              htmlBase = htmlBase.substring(0,htmlBase.length()-1);
            }
            htmlBase = htmlBase + "/" + href;
            tryLoc = "html/"+htmlBase;
            tryURL = ResourceManager.getResource(tryLoc);
          }
        }
        if(tryURL == null) throw new WebException("Expected to find resource: " + tryLoc);
        xsl = XSL.getXSL(tryURL);
      } else {
        xsl = getXSL(origURL);
      }
    }
    Element rElem = svcXML.createElement("result");
    root.appendChild(rElem);
    // A null result leaves the result element empty without a type attribute; primitives and
    // strings become text, and any other object is serialised to child elements by
    // ClassTransformer.
    if(val != null) {
      rElem.setAttribute("type", val.getClass().getName());
      if(this.isSimpleClass(val.getClass())) {
        rElem.setTextContent("" + val);
      } else {
        log.debug("Setting result to: "+((val!=null) ? val.getClass().getName() : null));
        new ClassTransformer(val).to(svcXML, rElem);
      }
    }
    if(log.isDebugEnabled()) log.debug("service xsl input:\n"+XMLUtil.documentToString(svcXML));
    // The exact XML fed to the stylesheet can be recorded per URL and element name for inspection.
    if(PagePathHandler.canRecordXML()) {
      PagePathHandler.recordXML(RequestHandlerThread.getURLString(), extElem.getNodeName(),
          XMLUtil.documentToString(svcXML));
    }
    Map<String,Object> xParams = new HashMap<String,Object>();
    xParams.put("user", Security.getCurrentUser());
    RenderContext render = (RenderContext) RequestHandlerThread.getAugment("render");
    xParams.put("render",render);
    // Thread-level XSL parameters are added last, so they override the "user" and "render" entries
    // on a name clash.
    Map<String,Object> xslParams = RequestHandlerThread.getXSLParams();

    if(xslParams != null && (! xslParams.isEmpty())) {
      xParams.putAll(xslParams);
    }
    // The transform writes into a detached div, and only its children are returned, so the wrapper
    // never reaches the page.
    Document xformDoc = XMLUtil.newDocument();
    Element xformResultE = xformDoc.createElement("div");
    xsl.transform(new DOMSource(root),xParams,new DOMResult(xformResultE));
    return xformResultE.getChildNodes();
  } 

  /**
   * Looks for ClassName.xsl under src/java/ then src/, then on the class path; when none exists, a
   * default stylesheet is generated into src/java/ when that folder exists, else src/. Before
   * loading, templates are checked against the method name.
   */
  private XSL getServiceXSL(Class<? extends Service> svcClass, MethodSpecification spec) throws Exception {
    String xslName = svcClass.getName().replace(".", "/") + ".xsl";
    URL svcXSLURL = null;
    File svcXSLFile = new File("src/java/" + xslName);
    
    if(! svcXSLFile.exists()) {
      svcXSLFile = new File("src/" + xslName);
    }
    if(! svcXSLFile.exists()) {
      svcXSLURL = ServiceTagProcessor.class.getClassLoader().getResource(xslName);
      if(svcXSLURL == null) {
        if(new File("src/java").exists()) { 
          svcXSLFile = new File("src/java/" + xslName);
        } else {
          svcXSLFile = new File("src/" + xslName);
        }
        
        try {
          // generate a default service xsl for the service class
          ServiceUtil.createServiceXSLFile(svcXSLFile, svcClass);
        } catch (Exception e) {
          throw new TransformerException("Error creating service xsl", e);
        }
      }
    }
    XSL xsl;
    if(svcXSLURL != null) {
      ServiceUtil.verifyTemplateMatching(svcXSLURL, spec.getName(), spec);
      xsl = XSL.getXSL(svcXSLURL);
    } else {
      ServiceUtil.verifyTemplateMatching(svcXSLFile, spec.getName(), spec, null);
      xsl = XSL.getXSL(svcXSLFile);
    }
    return xsl;
  }

  /**
   * Boxed numbers such as Integer are not primitive classes, so they take the ClassTransformer
   * path.
   */
  private boolean isSimpleClass(Class<? extends Object> clazz) {
    return (clazz.isPrimitive() ||clazz.equals(String.class));
  }

  /**
   * Loads a stylesheet after ExtensionStylesheetModifier rewrites it; the URL string doubles as
   * the stylesheet's identifier.
   */
  private XSL getXSL(URL xslURL) throws Exception {
    if(xslURL==null) {
      throw new FileNotFoundException("Could not find as file or resource: " + xslURL);
    }
    log.debug("Using xsl: " + xslURL);
    Source src = new ExtensionStylesheetModifier(xslURL).modify();
    return new XSL(src, ""+xslURL);
  }

}
