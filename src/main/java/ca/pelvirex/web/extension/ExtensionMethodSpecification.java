/*
 * Wraps one reflected extension method together with the name it is registered under. It can
 * invoke the method as an XSLT element, taking arguments from the element's attributes, or as a
 * function, taking arguments passed in. The object the method runs on is one instance of the
 * declaring class. That instance is cached on the current RequestHandlerThread and reused for
 * later calls on that thread.
 */
package ca.pelvirex.web.extension;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentValue;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class ExtensionMethodSpecification extends MethodSpecification {

    /**
     * Logs under the ExtensionManager category, not this class's own.
     */
    public static final Logger log = Logger.getLogger(ExtensionManager.class);
    /**
     * May differ from the Java method name, for example "get0", when ExtensionManager had to
     * resolve a clash.
     */
    public final String nonConflictingName;
    @XMLNodeType("attribute")
    public boolean isElement = isElement();

    public ExtensionMethodSpecification(String mName, Method method) throws SpecificationException {
        super(method);
        this.nonConflictingName = mName;
    }

    public Object execElement(XSLProcessorContext context, ElemExtensionCall extElem)
            throws InstantiationException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {

        log.info("Called");

        String nodeName = extElem.getNodeName();

        String[] split = nodeName.split(":");
        if (split.length < 2) {
            throw new RuntimeException("Expected ns:name in node: " + nodeName);
        }

        Extension ext = getExtension(method);
        ext.setContext(context, extElem);


        ArgumentContext ctx = new ArgumentContext();

        for (Argument a : getArguments()) {
            // Each argument is read from the attribute with the same primary name. DOM
            // getAttribute returns "" for a missing attribute, so a missing attribute and an empty
            // one both become null.
            String aVal = extElem.getAttribute(a.getPrimaryName());
            if ("".equals(aVal)) {
                aVal = null;
            }
            ctx.addArgValue(new ArgumentValue(a, a.getPrimaryName(), aVal));
        }


        Object[] args = getArgumentValues(ctx);

        // Exceptions from the invoked method propagate as InvocationTargetException;
        // ExtensionAccessor wraps them.
        return method.invoke(ext, args);
    }

    public Object execFunction(Object[] args)
            throws InstantiationException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {

        return method.invoke(getExtension(method), args);
    }

    /**
     * The key depends only on the declaring class, for example "ext-a.b.MenuExt", so all methods
     * of one class share one instance per thread cache. The cast requires that calls run on a
     * RequestHandlerThread.
     */
    private Extension getExtension(Method method) throws InstantiationException {
        String cacheKey = "ext-" + method.getDeclaringClass().getName();
        RequestHandlerThread curr = (RequestHandlerThread) RequestHandlerThread.currentThread();
        Extension ext = (Extension) curr.fetchFromCache(cacheKey);
        if (ext == null) {

            ext = (Extension) ReflectionCache.getCache(method.getDeclaringClass()).newInstance();

            curr.cache(cacheKey, ext);
        }
        return ext;
    }

    /**
     * A method counts as an element if it carries IsElement or returns nothing. A non-element
     * method therefore always has a return value.
     */
    public boolean isElement() {
        return method.isAnnotationPresent(Extension.IsElement.class) || !hasReturnValue();
    }
}
