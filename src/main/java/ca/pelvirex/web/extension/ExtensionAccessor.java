/*
 * Base class for the generated accessor classes, whose methods delegate to _execFunction or
 * _execElement. Both look up the ExtensionMethodSpecification registered for a namespace and
 * method name in ExtensionManager, invoke it, and adapt the result for Xalan.
 */
package ca.pelvirex.web.extension;

import ca.pelvirex.xml.io.ClassTransformer;

import org.apache.log4j.Logger;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xml.serializer.SerializationHandler;
import org.apache.xpath.NodeSet;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class ExtensionAccessor {

    public static final Logger log = Logger.getLogger(ExtensionAccessor.class);

    /**
     * Returns null, NodeSet, NodeList and simple values unchanged. Any other object is turned into
     * a DOM document by ClassTransformer, and that document's root element is returned. A failed
     * lookup throws from outside the try, so it is not wrapped in the "Error invoking method"
     * exception.
     */
    protected Object _execFunction(String ns, String mName, Object[] args) {

        ExtensionMethodSpecification spec = ExtensionManager.getExtensionMethodSpecification(ns, mName);
        Object result;
        try {
            result = spec.execFunction(args);
        } catch (Exception e) {
            throw new RuntimeException("Error invoking method: " + ns + ":" + mName, e);
        }
        if (result == null) {
            return null;
        }
        if (result instanceof NodeSet) {
            return result;
        }
        if (result instanceof NodeList) {
            return result;
        }
        if (isSimpleType(result.getClass())) {
            return result;
        }

        Document doc = new ClassTransformer(result).toDocument();
        return doc.getDocumentElement();
    }

    protected Object _execElement(XSLProcessorContext context, ElemExtensionCall extElem) {

        String nodeName = extElem.getNodeName();
        log.info("Extension Called: " + nodeName);

        // For example, the element name "util:menu" gives ns "util" and mName "menu". Anything
        // after a second colon is ignored.
        String[] split = nodeName.split(":");
        if (split.length < 2) {
            throw new RuntimeException("Expected ns:name in node: " + nodeName);
        }
        String ns = split[0];
        String mName = split[1];
        ExtensionMethodSpecification spec = ExtensionManager.getExtensionMethodSpecification(ns, mName);
        try {
            Object result = spec.execElement(context, extElem);
            // The markup an element gives is written as it is.
            if (result instanceof String) {
                SerializationHandler out = context.getTransformer().getResultTreeHandler();
                // setEscaping returns the previous setting, and that setting is restored once the
                // raw text is written. Nothing is returned into the result tree for strings.
                boolean escaping = out.setEscaping(false);
                out.characters((String) result);
                out.setEscaping(escaping);
                return null;
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException("Error invoking method: " + spec.getSignature(), e);
        }
    }

    /**
     * A null type counts as simple, and so does any enum. Among the primitive and wrapper types,
     * only String, int, long, boolean and double are listed.
     */
    public static boolean isSimpleType(Class<?> type) {
        if (type == null) {
            return true;
        }
        return (type.equals(String.class)
                || type.equals(int.class)
                || type.equals(Integer.class)
                || type.equals(long.class)
                || type.equals(Long.class)
                || type.equals(boolean.class)
                || type.equals(Boolean.class)
                || type.equals(double.class)
                || type.equals(Double.class)
                || type.isEnum());
    }
}
