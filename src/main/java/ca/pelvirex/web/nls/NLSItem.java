package ca.pelvirex.web.nls;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Items for the translation program. Tracks the mapping of NLSItems (untranslated strings) to
 * their respected translation.
 *
 */
public class NLSItem {

    /** Default serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Declared as at most 128 characters and written as an XML attribute.
     */
    @StringLength(128)
    @XMLNodeType("attribute")
    private String nlsid;
    private String value;

    private Element valElem;
    /**
     * Tri-state: null means the value has not been parsed yet, so parsing happens at most once per
     * instance.
     */
    private transient Boolean isXML = null;

    /** Non-public constructor. */
    protected NLSItem() {}

    /** Constructor */
    public NLSItem(String id, String value) {
        this.nlsid = id;
        this.value = value;
    }

    /** The ID for resolution. */
    public String getNLSId(){
        return nlsid;
    }

    /** The translated value. */
    public String getValue() {
        return value;
    }

    /**
     * Gets the value field as an XML Element.
     * @return Null if the field isn't XML
     */
    public Element getValueAsElement(){
        // For non-XML values valElem stays null, so each call re-enters isXML, which returns the
        // cached false without parsing again.
        if (valElem == null)
            isXML();
        return valElem;
    }

    /**
     * Whether the body of this NLSItem is XML.
     * @see {@link NLSItem#getValueAsElement()}.
     */
    private boolean isXML(){
        if (isXML == null) {
            try {
                Document doc = XMLUtil.loadDocument(value);
                valElem = doc.getDocumentElement();
                isXML = true;
            } catch (Exception e) {
                isXML = false;
            }
        }
        return isXML;
    }
}
