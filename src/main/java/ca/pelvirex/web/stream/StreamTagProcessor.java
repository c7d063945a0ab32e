/*
 * Handles a "stream" page tag: it finds a ResultWriter for the element, sets the response content
 * type from it and writes its output into the page. The writer is either built by reflection from
 * a class attribute, or is the result of a service method named in a sig attribute, wrapped in an
 * ObjectWriter unless it already is a ResultWriter. A failure is matched against nested "on"
 * elements, and a match renders the throwable through the page's XSL instead of propagating it.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.Security;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Service;
import ca.pelvirex.service.http.HttpServiceRequestHandler;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.QueryParamsParser;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.xsl.XSL;

import java.io.InvalidClassException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xsl.RenderContext;

public class StreamTagProcessor extends StreamingTagProcessor {

  private static final Logger log = Logger.getLogger(StreamTagProcessor.class);

  public StreamTagProcessor() {
    super("stream");
  }

  public void stream(PrintWriter out, Element streamElem, QueryParams params, XSL src)
      throws Throwable {

    ResultWriter streamer;

    try {
      String className = streamElem.getAttribute("class");
      // A non-empty class attribute takes precedence and sig is then ignored; the class must
      // implement ResultWriter somewhere in its hierarchy before it is constructed.
      if (className != null && className.length() != 0) {
        Class<?> streamClass = Class.forName(className);
        ReflectionCache cache = ReflectionCache.getCache(streamClass);
        if (!cache.eventuallyImplements(ResultWriter.class)) {
          throw new InvalidClassException("Error, given class: " + className + " must be an: "
              + ResultWriter.class.getName());
        }
        streamer = (ResultWriter) cache.construct(true);
      } else {
        String sig = streamElem.getAttribute("sig");
        if (sig == null || sig.trim().length() == 0) {
          throw new SpecificationException("No sig found in stream element: " + tag);
        }
        Object val = invokeSig(sig, streamElem);
        if (val instanceof ResultWriter) {
          streamer = (ResultWriter) val;
        } else {
          boolean showTypes = true;
          String st = streamElem.getAttribute("show-types");
          // Only the exact lowercase value "false" turns type information off; any other value, or
          // none, keeps it on.
          if (st != null && "false".equals(st)) {
            showTypes = false;
          }
          streamer = new ObjectWriter(val, sig, showTypes);
        }
      }

      String type = streamer.getContentType();
      // An explicit mime-type attribute overrides the writer's own type, even when it is empty.
      if (streamElem.hasAttribute("mime-type")) {
        type = streamElem.getAttribute("mime-type");
      }
      RequestHandlerThread.getResponse().setContentType(type);

      streamer.write(out, streamElem, params);
    } catch (Throwable t) {
      String handlerOp = null;
      NodeList catches = streamElem.getElementsByTagName("on");
      // getElementsByTagName searches all descendants, and a later match overwrites an earlier
      // one, so the last match in document order wins. Matching is a case-insensitive substring
      // test on the full class name: exception="nullpointer" matches
      // java.lang.NullPointerException.
      for (int i = 0; i < catches.getLength(); i++) {
        Element currCatchE = (Element) catches.item(i);
        String caught = currCatchE.getAttribute("exception");
        if (caught == null) {
          log.warn("Expected exception attribute in catch within: " + XMLUtil.toString(streamElem));
        } else if (t.getClass().getName().toUpperCase().contains(caught.toUpperCase())) {
          String op = currCatchE.getAttribute("op");
          if (op == null) {
            log.warn("Expected op attribute in catch within: " + XMLUtil.toString(streamElem));
          } else {
            handlerOp = op;
          }
        }
      }
      if (handlerOp == null) {
        throw t;
      }

      // The handler's op value names the root element of a new document, and the throwable's
      // serialized form goes beneath it.
      Document errDoc = XMLUtil.newDocument();
      Element opE = errDoc.createElement(handlerOp);
      errDoc.appendChild(opE);
      new ClassTransformer(t).to(opE);

      Map<String, Object> xParams = new HashMap<String, Object>();
      xParams.put("user", Security.getCurrentUser());
      RenderContext render = (RenderContext) RequestHandlerThread.getAugment("render");
      xParams.put("render", render);

      // The stylesheet gets the current user and the request's render context, and its output
      // follows whatever the failed writer had already sent to out.
      src.transform(new DOMSource(opE), xParams, new StreamResult(out));
    }
  }

  /**
   * Splits sig at the last dot before the opening parenthesis: "a.b.Svc.find(x)" gives class
   * "a.b.Svc" and method signature "find(x)". With no dot before the parenthesis there is no class
   * name, and the call fails.
   */
  private Object invokeSig(String sig, Element streamElem) throws Throwable {

    int pos = sig.indexOf("(");
    pos = sig.substring(0, pos).lastIndexOf(".");

    if (pos == -1) {
      throw new SpecificationException("Could not find class name in signature: " + sig);
    }

    String className = sig.substring(0, pos);
    String methodSig = sig.substring(pos + 1);

    @SuppressWarnings("unchecked")
    Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
    ServiceSpecification svcSpec = LocalServices.getInstance().getServiceSpecification(
        serviceClass);
    MethodSpecification mSpec;
    try {
      mSpec = svcSpec.getMethodSpecBySig(methodSig);
    } catch (IllegalArgumentException e) {
      log.warn("Service method not found: " + className + "." + methodSig, e);

      // An unknown method turns into a redirect to the page for creating it when the service may
      // be edited; otherwise the lookup error propagates.
      if (HttpServiceRequestHandler.canEditService(serviceClass)) {
        throw new RedirectException(HttpServiceRequestHandler.getRedirectToCreateURL(e.getMessage(),
            serviceClass, methodSig));
      } else {
        throw e;
      }
    }
    QueryParams params = QueryParams.getCurrentParams();

    // Every descendant element of the stream tag, including any "on" handlers, is absorbed into
    // the request's current parameters before the arguments are parsed.
    params.absorbElements(streamElem.getElementsByTagName("*"));

    ArgumentContext ctx = new QueryParamsParser().parse(mSpec, params);
    // The service instance is borrowed from LocalServices and handed back in finally, whether the
    // call returns or throws.
    Service svc = LocalServices.getInstance().takeService(serviceClass);
    try {
      return mSpec.invoke(svc, ctx);
    } finally {
      LocalServices.returnAService(svc);
    }

  }
}
