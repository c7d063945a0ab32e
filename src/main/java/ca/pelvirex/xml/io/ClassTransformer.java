package ca.pelvirex.xml.io;

import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.repository.util.ObjectState;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.xml.DOM;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.mapping.XMLClassMapping;
import ca.pelvirex.xml.mapping.XMLClassMapping.XMLFieldMapping;
import ca.pelvirex.xml.mapping.XMLMappings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes an object as XML and reads it back. The object is an element (see XMLClassMapping for
 * its name and fields) with a type="class" attribute wherever the class is not the declared one
 * (always on the root and on collection items; suppressTypes() leaves them out). Each field is a
 * child element, or an attribute or the element's text as @XMLNodeType says. Strings, numbers,
 * dates (milliseconds), classes (names), enums, files, URLs and other java.* values are text.
 * Collections and arrays hold their values as &lt;item type="…"&gt; children, maps as
 * &lt;entry&gt;&lt;key&gt;…&lt;/key&gt;&lt;value&gt;…&lt;/value&gt;&lt;/entry&gt;. Null fields are left out; a null item,
 * key or value is an empty element without type. Text is indented by two
 * spaces a level. Failures are TransformerErrors, but for I/O on files, URLs and streams.
 * <p>
 * Reading also takes XML written by hand in log4j's manner: a field's value as an attribute of its
 * name (handed as text to the field's @SetMethod or set&lt;Name&gt; method where one takes text, as
 * Priority.setValue(String)), a collection field as repeated elements named as its item class, and
 * elements that no field reads, named as the argument class of an add method, through that method.
 */
public class ClassTransformer {
	private static final String TYPE = "type";
	private static final String ITEM = "item";
	private static final Class<?>[] KINDS = { List.class, SortedSet.class, Set.class, Queue.class, SortedMap.class, Map.class };
	private static final Class<?>[] DEFAULTS = { ArrayList.class, LinkedHashSet.class, TreeSet.class, LinkedList.class,
			LinkedHashMap.class, TreeMap.class };

	private final Object obj;
	private final Class<?> type;
	private boolean types = true;
	private boolean keys = true;
	private boolean declaration = true;
	private String comment;
	private String elementName;
	private final Set<Object> writing = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	/**
	 * To write obj, or to read into it.
	 */
	public ClassTransformer(Object obj) {
		this.obj = obj;
		this.type = obj == null ? Object.class : obj.getClass();
	}

	/**
	 * To read a new instance of type (made through its constructor without arguments, of any
	 * visibility).
	 */
	public ClassTransformer(Class<?> type) {
		this.obj = null;
		this.type = type;
	}

	public ClassTransformer suppressTypes() {
		types = false;
		return this;
	}

	/** Leaves out the repository key of persistent objects. */
	public ClassTransformer suppressKeys() {
		keys = false;
		return this;
	}

	public ClassTransformer suppressXMLDeclaration() {
		declaration = false;
		return this;
	}

	/** A comment written before the root element. */
	public ClassTransformer setComment(String comment) {
		this.comment = comment;
		return this;
	}

	/** The root element name, in place of the class's own. */
	public ClassTransformer setElementName(String elementName) {
		this.elementName = elementName;
		return this;
	}

	// ---- writing

	public Document toDocument() {
		Document doc = XMLUtil.newDocument();
		if (comment != null) {
			doc.appendChild(doc.createComment(comment));
		}
		String name = elementName;
		if (name == null) {
			name = obj == null ? "null" : XMLMappings.getInstance().getClassMapping(classOf(obj)).getElementName();
		}
		Element root = doc.createElement(name);
		doc.appendChild(root);
		to(doc, root);
		return doc;
	}

	/**
	 * Writes the object into parent: parent gets its type attribute, attributes, children and
	 * text.
	 */
	public void to(Document doc, Element parent) {
		try {
			write(doc, parent, obj, null);
		} catch (TransformerError e) {
			throw e;
		} catch (Exception e) {
			throw error("Error writing " + type.getName() + " as XML", e);
		}
	}

	public void to(Element parent) {
		to(parent.getOwnerDocument(), parent);
	}

	/** The whole document, with an XML declaration unless it was suppressed. */
	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * @param fragment true to leave out the XML declaration, for text that goes inside other XML
	 */
	public String toString(boolean fragment) {
		StringWriter w = new StringWriter();
		to(w, fragment);
		return w.toString();
	}

	public String transformToString(boolean fragment) {
		return toString(fragment);
	}

	public void to(Writer out) {
		to(out, false);
	}

	public void to(OutputStream out) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		write(w, false);
		w.flush();
	}

	public void to(File f) throws IOException {
		OutputStream out = new FileOutputStream(f);
		try {
			to(out);
		} finally {
			out.close();
		}
	}

	private void to(Writer out, boolean fragment) {
		try {
			write(out, fragment);
		} catch (IOException e) {
			throw error("Error writing XML", e);
		}
	}

	private void write(Writer out, boolean fragment) throws IOException {
		Document doc = toDocument();
		if (!fragment && declaration) {
			out.write(XMLUtil.XML_DECLARATION + "\n");
		}
		XMLUtil.write(doc, out, true);
		out.flush();
	}

	private void write(Document doc, Element e, Object val, Class<?> declared) throws Exception {
		if (val == null) {
			return;
		}
		Class<?> c = classOf(val);
		if (types && (declared == null || c != wrap(declared))) {
			e.setAttribute(TYPE, c.getName());
		}
		if (isSimple(c)) {
			e.appendChild(doc.createTextNode(toText(val)));
			return;
		}
		// an object met again below itself is not written again
		if (!writing.add(val)) {
			return;
		}
		try {
			if (keys && val instanceof PersistentObject) {
				e.setAttribute("key", "" + ((PersistentObject) val).getKey());
			}
			if (val instanceof Throwable && ((Throwable) val).getMessage() != null) {
				append(doc, e, "message").appendChild(doc.createTextNode(((Throwable) val).getMessage()));
			}
			for (FieldMapping fm : XMLMappings.getInstance().getClassMapping(c).getFieldMappings()) {
				XMLFieldMapping xf = (XMLFieldMapping) fm;
				Object v = xf.get(val);
				if (v == null) {
					continue;
				}
				if (XMLClassMapping.ATTRIBUTE.equals(xf.getNodeType())) {
					e.setAttribute(xf.getNodeName(), toText(v));
				} else if (XMLClassMapping.TEXT.equals(xf.getNodeType())) {
					e.appendChild(doc.createTextNode(toText(v)));
				} else {
					write(doc, append(doc, e, xf.getNodeName()), v, xf.getTypeAsClass());
				}
			}
			if (val instanceof Collection) {
				for (Object item : (Collection<?>) val) {
					write(doc, append(doc, e, ITEM), item, null);
				}
			} else if (c.isArray()) {
				for (int i = 0; i < Array.getLength(val); i++) {
					write(doc, append(doc, e, ITEM), Array.get(val, i), null);
				}
			} else if (val instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) val).entrySet()) {
					Element en = append(doc, e, "entry");
					write(doc, append(doc, en, "key"), entry.getKey(), null);
					write(doc, append(doc, en, "value"), entry.getValue(), null);
				}
			}
		} finally {
			writing.remove(val);
		}
	}

	private static Element append(Document doc, Element parent, String name) {
		Element e = doc.createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static String toText(Object v) {
		if (v instanceof Date) {
			return "" + ((Date) v).getTime();
		} else if (v instanceof Class) {
			return ((Class<?>) v).getName();
		} else if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		return String.valueOf(v);
	}

	// ---- reading

	/**
	 * Reads the object from an element that stands for it.
	 */
	public Object from(Element e) {
		try {
			return read(e, type, null, obj);
		} catch (TransformerError x) {
			throw x;
		} catch (Exception x) {
			throw error("Error reading " + type.getName() + " from <" + e.getNodeName() + ">", x);
		}
	}

	/**
	 * Reads XML text: a document, or the content of the object's element (its children and
	 * text, as a service result carries it).
	 */
	public Object from(String xml) {
		Element root;
		try {
			try {
				root = objectElement(XMLUtil.loadDocument(xml));
			} catch (SAXException e) {
				String body = xml.trim();
				if (body.startsWith("<?xml")) {
					body = body.substring(body.indexOf("?>") + 2);
				}
				root = XMLUtil.loadDocument("<fragment>" + body + "</fragment>").getDocumentElement();
			}
		} catch (Exception e) {
			throw error("Error parsing XML for " + type.getName(), e);
		}
		return from(root);
	}

	public Object from(Reader r) {
		try {
			StringWriter w = new StringWriter();
			r.transferTo(w);
			return from(w.toString());
		} catch (IOException e) {
			throw error("Error reading XML for " + type.getName(), e);
		}
	}

	/** Reads the stream and closes it. */
	public Object from(InputStream in) {
		try {
			return from(in, true);
		} catch (IOException e) {
			throw error("Error reading XML for " + type.getName(), e);
		}
	}

	/**
	 * @param close whether to close the stream once read
	 */
	public Object from(InputStream in, boolean close) throws IOException {
		byte[] bytes;
		try {
			bytes = in.readAllBytes();
		} finally {
			if (close) {
				in.close();
			}
		}
		Element root;
		try {
			root = objectElement(XMLUtil.loadDocument(new ByteArrayInputStream(bytes)));
		} catch (SAXException e) {
			return from(new String(bytes, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw error("Error parsing XML for " + type.getName(), e);
		}
		return from(root);
	}

	public Object from(File f) throws IOException {
		return from(new FileInputStream(f), true);
	}

	public Object from(URL u) throws IOException {
		return from(u.openStream(), true);
	}

	/**
	 * The document element, unless it is a lone field of the object (no type, not the class's
	 * element name but one of its field element names): then the content of the object's element.
	 */
	private Element objectElement(Document d) {
		Element root = d.getDocumentElement();
		if (root.hasAttribute(TYPE) || isSimple(type) || type.isArray()) {
			return root;
		}
		XMLClassMapping m = XMLMappings.getInstance().getClassMapping(type);
		if (root.getNodeName().equals(m.getElementName())) {
			return root;
		}
		for (FieldMapping fm : m.getFieldMappings()) {
			XMLFieldMapping xf = (XMLFieldMapping) fm;
			if (XMLClassMapping.ELEMENT.equals(xf.getNodeType()) && xf.getNodeName().equals(root.getNodeName())) {
				Element wrapper = d.createElement("fragment");
				d.removeChild(root);
				wrapper.appendChild(root);
				return wrapper;
			}
		}
		return root;
	}

	/**
	 * @param declared the declared type, or null when unknown (collection items)
	 * @param field the field read, for the types of its items, or null
	 * @param into the object to fill, or null for a new one
	 */
	private Object read(Element e, Class<?> declared, FieldMappingImpl field, Object into) throws Exception {
		Class<?> c = into != null ? into.getClass() : declared;
		String t = e.getAttribute(TYPE);
		if (into == null && t.length() > 0) {
			Class<?> tc = Class.forName(t);
			if (XMLClassMapping.isPlatformClass(tc) && !isSimple(tc) && !tc.isArray() && !hasPublicConstructor(tc)) {
				// e.g. an unmodifiable list: made as a plain one
				tc = kindOf(tc);
			}
			if (c == null || wrap(c).isAssignableFrom(tc)) {
				c = tc;
			}
		}
		if (c == null) {
			c = String.class;
		}
		if (isSimple(c)) {
			return FieldMappingImpl.getTypeValueFromString(c, text(e));
		}
		if (c.isArray()) {
			List<Object> items = readItems(e, c.getComponentType());
			Object ary = Array.newInstance(c.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(ary, i, items.get(i));
			}
			return ary;
		}
		Object o = into != null ? into : instantiate(c);
		if (keys && o instanceof PersistentObject && e.getAttribute("key").matches("\\d+")) {
			// the stored object it was written from: storing it updates that one
			ObjectState.setKey(o, Integer.valueOf(e.getAttribute("key")));
		}
		XMLClassMapping m = XMLMappings.getInstance().getClassMapping(c);
		for (FieldMapping fm : m.getFieldMappings()) {
			readField(e, o, (XMLFieldMapping) fm, m);
		}
		if (!(o instanceof Collection) && !(o instanceof Map)) {
			readAdded(e, o, m);
		}
		Class<?> first = field == null ? null : field.getTypeArgument(0);
		if (o instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> coll = (Collection<Object>) o;
			coll.addAll(readItems(e, first));
		} else if (o instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) o;
			Class<?> second = field == null ? null : field.getTypeArgument(1);
			for (Element en : DOM.getChildElements(e, "entry")) {
				Element k = DOM.getChildElement(en, "key");
				Element v = DOM.getChildElement(en, "value");
				map.put(isNull(k) ? null : read(k, first, null, null), isNull(v) ? null : read(v, second, null, null));
			}
		}
		return o;
	}

	private void readField(Element e, Object o, XMLFieldMapping xf, XMLClassMapping m) throws Exception {
		String name = xf.getNodeName();
		Class<?> ft = xf.getTypeAsClass();
		Object v;
		if (XMLClassMapping.ATTRIBUTE.equals(xf.getNodeType())) {
			if (e.hasAttribute(name)) {
				setText(o, xf, e.getAttribute(name), false);
			}
			return;
		} else if (XMLClassMapping.TEXT.equals(xf.getNodeType())) {
			String s = text(e);
			if (!hasText(e) || (s.length() == 0 && hasElement(e))) {
				return;
			}
			v = FieldMappingImpl.getTypeValueFromString(ft, s);
		} else {
			List<Element> found = DOM.getChildElements(e, name);
			if (found.isEmpty()) {
				if (e.hasAttribute(name) && !name.equals(TYPE) && !name.equals("key")) {
					setText(o, xf, e.getAttribute(name), true);
				} else {
					readRepeated(e, o, xf, m);
				}
				return;
			}
			Element first = found.get(0);
			if (xf.isCollection() && !hasElement(first) && text(first).trim().length() > 0) {
				// repeated elements, one value each: <fetch>a</fetch><fetch>b</fetch>
				Element items = e.getOwnerDocument().createElement(name);
				for (Element f : found) {
					Element item = (Element) items.appendChild(e.getOwnerDocument().createElement(ITEM));
					item.setTextContent(f.getTextContent());
				}
				first = items;
			}
			v = read(first, ft, xf, null);
		}
		xf.set(o, v);
	}

	/**
	 * Text for a field: handed to its @SetMethod, or with byName to its set&lt;Name&gt; method, where
	 * that takes text and the field does not hold text; otherwise converted to the field's type.
	 */
	private static void setText(Object o, XMLFieldMapping xf, String text, boolean byName) throws Exception {
		SetMethod s = xf.getField().getAnnotation(SetMethod.class);
		String n = xf.getNodeName();
		String setter = s != null ? s.value() : byName ? "set" + Character.toUpperCase(n.charAt(0)) + n.substring(1) : null;
		for (Class<?> k = o.getClass(); setter != null && xf.getTypeAsClass() != String.class && k != null; k = k.getSuperclass()) {
			try {
				Method set = k.getDeclaredMethod(setter, String.class);
				set.setAccessible(true);
				set.invoke(o, text);
				return;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		xf.set(o, FieldMappingImpl.getTypeValueFromString(xf.getTypeAsClass(), text));
	}

	/**
	 * A collection field given as repeated elements named as its item class (log4j's &lt;appender&gt;s),
	 * unless a field of o has that name; left as it is when there are none.
	 */
	private void readRepeated(Element e, Object o, XMLFieldMapping xf, XMLClassMapping m) throws Exception {
		String itemName = itemName(xf);
		if (itemName == null || hasNodeName(m, itemName) || !Collection.class.isAssignableFrom(xf.getTypeAsClass())) {
			return;
		}
		List<Element> items = DOM.getChildElements(e, itemName);
		if (items.isEmpty()) {
			return;
		}
		@SuppressWarnings("unchecked")
		Collection<Object> coll = (Collection<Object>) instantiate(xf.getTypeAsClass());
		for (Element item : items) {
			coll.add(read(item, xf.getTypeArgument(0), null, null));
		}
		xf.set(o, coll);
	}

	/** The element name of the items of a collection field, when they are of a class of the program's own. */
	private static String itemName(XMLFieldMapping xf) {
		Class<?> item = xf.isCollection() ? xf.getTypeArgument(0) : null;
		return item == null || !isOwnClass(item) ? null : XMLMappings.getInstance().getClassMapping(item).getElementName();
	}

	private static boolean hasNodeName(XMLClassMapping m, String name) {
		for (FieldMapping fm : m.getFieldMappings()) {
			if (((XMLFieldMapping) fm).getNodeName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOwnClass(Class<?> c) {
		return !c.isPrimitive() && !c.isArray() && !XMLClassMapping.isPlatformClass(c);
	}

	/**
	 * Child elements that no field reads, named as the argument class of one of o's add methods
	 * (log4j's &lt;appender-ref&gt; for Category.addAppender(AppenderRef)): each is read as that class
	 * and added through the method.
	 */
	private void readAdded(Element e, Object o, XMLClassMapping m) throws Exception {
		Set<String> names = new HashSet<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				names.add(n.getNodeName());
			}
		}
		for (FieldMapping fm : m.getFieldMappings()) {
			names.remove(((XMLFieldMapping) fm).getNodeName());
			names.remove(itemName((XMLFieldMapping) fm));
		}
		for (Class<?> k = o.getClass(); !names.isEmpty() && isOwnClass(k); k = k.getSuperclass()) {
			for (Method add : k.getDeclaredMethods()) {
				Class<?>[] args = add.getParameterTypes();
				if (!add.getName().startsWith("add") || args.length != 1 || !isOwnClass(args[0])) {
					continue;
				}
				String name = XMLMappings.getInstance().getClassMapping(args[0]).getElementName();
				if (names.remove(name)) {
					add.setAccessible(true);
					for (Element child : DOM.getChildElements(e, name)) {
						add.invoke(o, read(child, args[0], null, null));
					}
				}
			}
		}
	}

	private List<Object> readItems(Element e, Class<?> itemType) throws Exception {
		List<Object> items = new ArrayList<Object>();
		for (Element item : DOM.getChildElements(e, ITEM)) {
			items.add(isNull(item) ? null : read(item, itemType, null, null));
		}
		return items;
	}

	/** A null item, key or value: written empty, with no type. */
	private static boolean isNull(Element e) {
		return e == null || (e.getFirstChild() == null && e.getAttributes().getLength() == 0);
	}

	private static Object instantiate(Class<?> c) throws ReflectiveOperationException {
		if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
			for (Class<?> d : DEFAULTS) {
				if (c.isAssignableFrom(d)) {
					return d.getDeclaredConstructor().newInstance();
				}
			}
			throw new TransformerError("Cannot make an instance of " + c.getName() + ": give its class in a type attribute");
		}
		Constructor<?> k;
		try {
			k = c.getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			throw new TransformerError(c.getName() + " has no constructor without arguments", e);
		}
		k.setAccessible(true);
		return k.newInstance();
	}

	private static boolean hasPublicConstructor(Class<?> c) {
		try {
			return Modifier.isPublic(c.getModifiers()) && Modifier.isPublic(c.getConstructor().getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static Class<?> kindOf(Class<?> c) {
		for (Class<?> k : KINDS) {
			if (k.isAssignableFrom(c)) {
				return k;
			}
		}
		return c;
	}

	/** The direct text of e; trimmed when e also has child elements. */
	private static String text(Element e) {
		StringBuilder b = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				b.append(n.getNodeValue());
			}
		}
		return hasElement(e) ? b.toString().trim() : b.toString();
	}

	private static boolean hasText(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	// ---- types

	private static Class<?> classOf(Object v) {
		return v instanceof Enum ? ((Enum<?>) v).getDeclaringClass() : v.getClass();
	}

	/** Written as text: primitives, enums, and java.* values but arrays, collections, maps and throwables. */
	private static boolean isSimple(Class<?> c) {
		return c.isPrimitive() || c.isEnum() || (XMLClassMapping.isPlatformClass(c) && !c.isArray()
				&& !Collection.class.isAssignableFrom(c) && !Map.class.isAssignableFrom(c) && !Throwable.class.isAssignableFrom(c));
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		return Array.get(Array.newInstance(c, 1), 0).getClass();
	}

	private static TransformerError error(String msg, Exception e) {
		Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
		return new TransformerError(msg + ": " + cause, cause);
	}
}
