/*
 * Base class for objects that serve XSLT extension calls. setContext hands an instance the Xalan
 * processor context and the calling extension element before an element-style call. The helpers
 * then read that element's child elements and first text node. Registered subclasses are picked up
 * by ExtensionManager, and methods annotated with IsElement are exposed as elements.
 */
package ca.pelvirex.web.extension;

import ca.pelvirex.java.annotations.Register;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xpath.NodeSet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Register
public abstract class Extension {

    protected XSLProcessorContext context;
    protected ElemExtensionCall extElem;

    protected Extension() {
    }

    /**
     * Checks only direct children, and keeps those that are DOM elements whose node name equals
     * tagName exactly. Text and comment nodes are skipped, and the result is an empty NodeSet when
     * nothing matches.
     */
    protected NodeList getChildElementsByTagName(String tagName) {
        NodeSet results = new NodeSet();
        NodeList children = extElem.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node curr = children.item(i);
            if (curr instanceof Element) {
                if (curr.getNodeName().equals(tagName)) {
                    results.addNode(curr);
                }
            }
        }
        return results;
    }

    /**
     * @todo revisit visibility
     */
    void setContext(XSLProcessorContext context, ElemExtensionCall extElem) {
        this.context = context;
        this.extElem = extElem;
    }

    /**
     * Reads only the first child. This gives null when the element is empty, and gives the DOM
     * node value, which is null for element nodes, when that child is not text.
     */
    protected String getTextContent() {
        if (extElem.getFirstChild() == null) {
            return null;
        }
        return extElem.getFirstChild().getNodeValue();
    }

    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface IsElement {

        boolean value() default true;
    }
}
