/*
 * Exercises ClassTransformer, which writes an object as XML and reads XML back into an instance of
 * a given class. The Bean fixture has a field for each annotation under test and one field of each
 * value type under test. filled() gives these fields known values that the tests write out and
 * read back. The tests cover element and attribute naming, ignored and transient fields, accessor
 * methods, collections, maps, arrays, enums and library types, and writing into an existing DOM
 * element. They also cover the TransformerError raised for bad input.
 */
package ca.pelvirex.xml.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.xml.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassTransformerTest {
	enum Kind { A, B }

	/**
	 * The no-argument constructor is what reading back uses here; NoDefault below has none, and
	 * reading it is expected to fail.
	 */
	public static class Nested {
		String value;

		Nested() {
		}

		Nested(String value) {
			this.value = value;
		}
	}

	public static class NoDefault {
		NoDefault(int i) {
		}
	}

	/**
	 * Written as a root element named bean rather than after the class name, as the first test
	 * checks with startsWith.
	 */
	@MapTo.XMLMapTo("bean")
	public static class Bean {
		@XMLNodeType("attribute")
		int count;
		@XMLNodeName("label")
		String name;
		/**
		 * Left out of the XML, so after reading back it keeps the initialiser's value, default,
		 * rather than hidden.
		 */
		@XMLIgnore
		String secret = "default";
		/**
		 * Transient and unannotated, so it never appears in the output.
		 */
		transient String scratch = "scratch";
		/**
		 * Written as bare text inside the bean element, and it shows up between label and upper in
		 * the output.
		 */
		@XMLNodeType("text")
		String note;
		/**
		 * Although transient, this field is written as an attribute whose value comes from
		 * computed(): c3 when count is 3.
		 */
		@XMLNodeType("attribute")
		@GetMethod("computed")
		transient String computed;
		/**
		 * Reading passes the text through setUpper, so abc written out comes back as ABC.
		 */
		@SetMethod("setUpper")
		String upper;
		/**
		 * Reading calls addTag once per item, so x and y come back as +x and +y.
		 */
		@AddMethod("addTag")
		List<String> tags;
		Nested nested;
		/**
		 * Left null: no none element may be written, and it must read back as null.
		 */
		Nested none;
		List<Nested> list = new ArrayList<Nested>();
		Map<String, Integer> map = new TreeMap<String, Integer>();
		int[] ints;
		Object any;
		Kind kind;
		Date when;
		Class<?> cls;
		File file;
		URL url;
		long big;
		double real;
		boolean flag;
		char letter;

		/**
		 * Private, yet reading still creates a Bean, so the no-argument constructor need not be
		 * public.
		 */
		private Bean() {
		}

		String computed() {
			return "c" + count;
		}

		void setUpper(String s) {
			upper = s.toUpperCase();
		}

		void addTag(String t) {
			if (tags == null) {
				tags = new ArrayList<String>();
			}
			tags.add("+" + t);
		}
	}

	private static Bean filled() throws Exception {
		Bean b = new Bean();
		b.count = 3;
		b.name = "a <name> & more";
		b.secret = "hidden";
		b.note = "the note";
		b.upper = "abc";
		b.tags = new ArrayList<String>(Arrays.asList("x", "y"));
		b.nested = new Nested("inner");
		b.list.add(new Nested("one"));
		// A null list element must survive as a null entry, keeping the list size at two.
		b.list.add(null);
		b.map.put("k", 7);
		// A key mapped to null must come back present with a null value, not dropped.
		b.map.put("n", null);
		b.ints = new int[] { 4, 5 };
		b.any = 2.5f;
		b.kind = Kind.B;
		b.when = new Date(123456789L);
		b.cls = String.class;
		b.file = new File("/tmp/f.txt");
		b.url = new URL("http://127.0.0.1/x");
		// Long.MAX_VALUE must read back exactly, so no digits may be lost on the way through text.
		b.big = Long.MAX_VALUE;
		b.real = 0.25;
		b.flag = true;
		b.letter = 'q';
		return b;
	}

	@Test
	public void annotationsShapeTheXML() throws Exception {
		String xml = new ClassTransformer(filled()).toString(true);
		assertTrue(xml, xml.startsWith("<bean ") && xml.contains(" count=\"3\"") && xml.contains(" computed=\"c3\""));
		// Markup characters in text are escaped on write and restored on read.
		assertTrue(xml, xml.contains("<label>a &lt;name&gt; &amp; more</label>the note<upper>"));
		assertFalse(xml, xml.contains("hidden") || xml.contains("scratch") || xml.contains("<none"));

		Bean back = (Bean) new ClassTransformer(Bean.class).from(xml);
		assertEquals("a <name> & more", back.name);
		assertEquals("the note", back.note);
		assertEquals("default", back.secret);
		assertEquals("ABC", back.upper);
		assertEquals(Arrays.asList("+x", "+y"), back.tags);
	}

	@Test
	public void everyKindOfValueRoundTrips() throws Exception {
		// Every check runs twice, once with type attributes and once with suppressTypes(). Each
		// field must still come back typed by its declaration.
		for (ClassTransformer ct : new ClassTransformer[] { new ClassTransformer(filled()), new ClassTransformer(filled()).suppressTypes() }) {
			Bean back = (Bean) new ClassTransformer(Bean.class).from(ct.toString());
			assertEquals(3, back.count);
			assertEquals("inner", back.nested.value);
			assertNull(back.none);
			assertEquals(2, back.list.size());
			assertEquals("one", back.list.get(0).value);
			assertNull(back.list.get(1));
			assertEquals(7, (int) back.map.get("k"));
			assertTrue(back.map.containsKey("n") && back.map.get("n") == null);
			assertArrayEquals(new int[] { 4, 5 }, back.ints);
			assertEquals(Kind.B, back.kind);
			assertEquals(123456789L, back.when.getTime());
			assertEquals(String.class, back.cls);
			assertEquals(new File("/tmp/f.txt"), back.file);
			assertEquals("http://127.0.0.1/x", back.url.toString());
			assertEquals(Long.MAX_VALUE, back.big);
			assertEquals(0.25, back.real, 0);
			assertTrue(back.flag);
			assertEquals('q', back.letter);
		}
		// without a type attribute an Object field can only come back as text
		Bean typed = (Bean) new ClassTransformer(Bean.class).from(new ClassTransformer(filled()).toString());
		assertEquals(2.5f, typed.any);
	}

	@Test
	public void topLevelCollectionsAndServiceResults() throws Exception {
		List<Object> values = new ArrayList<Object>(Arrays.asList("s", 1, new Nested("n")));
		// A top-level list keeps each item's type, so 1 comes back as an Integer and the third
		// item as a Nested.
		List<?> back = (List<?>) new ClassTransformer(ArrayList.class).from(new ClassTransformer(values).toString());
		assertEquals(Arrays.asList("s", 1), back.subList(0, 2));
		assertEquals("n", ((Nested) back.get(2)).value);

		// a service result: the object written into <result>, items two spaces in, read from the content
		Document doc = XMLUtil.newDocument();
		Element result = (Element) doc.appendChild(doc.createElement("result"));
		// to() fills the given result element instead of making a root, giving it a type attribute
		// and one item child per element.
		new ClassTransformer(values).to(doc, result);
		String text = XMLUtil.toString(doc);
		// Writing with indentation puts each item on its own line, two spaces in.
		StringWriter indented = new StringWriter();
		XMLUtil.write(doc, indented, true);
		assertTrue(text, text.startsWith("<result type=\"java.util.ArrayList\">"));
		assertTrue(indented.toString(), indented.toString().contains("\n  <item type=\"java.lang.String\">s</item>"));

		doc = XMLUtil.newDocument();
		result = (Element) doc.appendChild(doc.createElement("result"));
		new ClassTransformer(new Nested("only")).to(doc, result);
		text = XMLUtil.toString(doc);
		// Cuts out what lies between the first > and the closing result tag, so the inner XML is
		// read on its own as a Nested.
		String content = text.substring(text.indexOf(">") + 1, text.lastIndexOf("</result>"));
		assertEquals("only", ((Nested) new ClassTransformer(Nested.class).from(content)).value);
	}

	@Test
	public void failuresAreTransformerErrors() {
		// One value that does not parse as an int, and one document that is not well formed; both
		// must raise TransformerError.
		String[] bad = { "<bean count=\"x\"/>", "<bean><label>", };
		for (String xml : bad) {
			try {
				new ClassTransformer(Bean.class).from(xml);
				throw new AssertionError("read: " + xml);
			} catch (TransformerError e) {
				// expected
			}
		}
		try {
			// Reading from an InputStream fails the same way, since NoDefault has only an int
			// constructor.
			new ClassTransformer(NoDefault.class).from(new ByteArrayInputStream("<no-default/>".getBytes()));
			throw new AssertionError("made a class without a constructor without arguments");
		} catch (TransformerError e) {
			// expected
		}
	}
}
