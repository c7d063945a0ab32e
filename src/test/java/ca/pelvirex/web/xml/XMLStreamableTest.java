/*
 * Checks that XMLStreamable turns a list holding non-ASCII text into a UTF-8 XML stream, with a
 * declaration naming UTF-8 and a reported size that matches the bytes read.
 */
package ca.pelvirex.web.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XMLStreamableTest {
	@Test
	public void aBeanStreamsAsTheUtf8ItsDeclarationNames() throws Exception {
		XMLStreamable s = new XMLStreamable(new ArrayList<String>(List.of("caf\u00e9 \u2192")));
		try (InputStream in = s.getStream()) {
			byte[] bytes = in.readAllBytes();
			String xml = new String(bytes, StandardCharsets.UTF_8);
			assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") && xml.contains("caf\u00e9 \u2192"));
			// getSize must count encoded bytes, not characters: the é takes two bytes and the
			// arrow three in UTF-8, so a character count would come up short.
			assertEquals(bytes.length, s.getSize());
		}
	}
}
