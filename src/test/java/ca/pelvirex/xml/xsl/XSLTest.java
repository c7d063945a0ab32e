/*
 * Tests XSL, which wraps a stylesheet. It loads from a file or URL, resolving includes relative to
 * the file or through a static URI resolver. It passes parameters, including Java objects, and
 * reports compile errors with the source and line. It reloads when the file's modification time
 * moves, and it adds templates that are written back to the file. Each stylesheet comes from
 * sheet(), which sets text output and declares the Xalan java extension namespace.
 */
package ca.pelvirex.xml.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.xml.XMLUtil;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XSLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String sheet(String body) {
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:java=\"http://xml.apache.org/xalan/java\"><xsl:output method=\"text\"/>" + body + "</xsl:stylesheet>";
	}

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * params may be null; the error and reload tests pass null.
	 */
	private static String run(XSL xsl, String xml, Map<String, Object> params) throws Exception {
		StringWriter out = new StringWriter();
		xsl.transform(new StringReader(xml), params, out);
		return out.toString();
	}

	@Test
	public void parametersIncludesAndResolver() throws Exception {
		write("inc.xsl", sheet("<xsl:template name=\"hello\">hello </xsl:template>"));
		File main = write("main.xsl", sheet("<xsl:include href=\"inc.xsl\"/><xsl:include href=\"virtual:inc\"/>"
				+ "<xsl:param name=\"who\"/><xsl:param name=\"obj\"/>"
				+ "<xsl:template match=\"/\"><xsl:call-template name=\"hello\"/><xsl:value-of select=\"$who\"/>"
				+ "|<xsl:value-of select=\"java:toString($obj)\"/>|<xsl:call-template name=\"virtual\"/></xsl:template>"));
		// The resolver is static, so finally resets it to keep it from other tests. Returning null
		// leaves other hrefs, such as inc.xsl, to normal resolution.
		XSL.setURIResolver((href, base) -> href.startsWith("virtual:")
				? new StreamSource(new StringReader(sheet("<xsl:template name=\"virtual\">resolved</xsl:template>"))) : null);
		try {
			XSL xsl = XSL.getXSL(main.toURI().toURL());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("who", "world");
			params.put("obj", new StringBuilder("a java object"));
			// The StringBuilder reaches the stylesheet as a Java object, so java:toString gives
			// back its text.
			assertEquals("hello world|a java object|resolved", run(xsl, "<x/>", params));
			assertTrue(xsl.hasParameterNamed("who"));
			assertFalse(xsl.hasParameterNamed("nobody"));
			// The source key of a sheet loaded from a URL equals the file's absolute path.
			assertEquals(main.getAbsolutePath(), "" + xsl.getSourceKey());
		} finally {
			XSL.setURIResolver(null);
		}
	}

	@Test
	public void aBrokenStylesheetIsRefusedNamingItsFileAndLine() throws Exception {
		File bad = write("bad.xsl", sheet("\n<xsl:template match=\"/\"><xsl:value-of select=\"a[[\"/></xsl:template>"));
		try {
			XSL.getXSL(bad);
			fail();
		} catch (TransformerException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error in stylesheet: " + bad.getAbsolutePath() + "\n"));
			assertEquals(2, e.getLocator().getLineNumber());
		}
		// one made from a source is compiled when first used
		XSL made = new XSL(new StreamSource(write("bogus.xsl", sheet("<xsl:template match=\"/\"><xsl:bogus/></xsl:template>"))), "bogus");
		try {
			run(made, "<x/>", null);
			fail();
		} catch (TransformerException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error in stylesheet: bogus\n"));
		}
	}

	@Test
	public void reloadedWhenTheFileChanges() throws Exception {
		File f = write("page.xsl", sheet("<xsl:template match=\"/\">one</xsl:template>"));
		final List<Event> events = new ArrayList<Event>();
		XSL xsl = XSL.getXSL(f.toURI().toURL(), new Listener() {
			@Override
			public boolean onEvent(Object notifier, Event event) {
				events.add(event);
				return true;
			}
		});
		assertEquals("one", run(xsl, "<x/>", null));

		write("page.xsl", sheet("<xsl:template match=\"/\">two <xsl:apply-templates/></xsl:template>"));
		// The time is moved two seconds on so the change is seen even if the rewrite kept the same
		// timestamp.
		f.setLastModified(f.lastModified() + 2000);
		// Asking again for the same file returns the cached XSL. That XSL has reloaded in place
		// and sent a StyleSheetReloadEvent to the listener.
		assertSame(xsl, XSL.getXSL(f));
		// No template matches x yet, so apply-templates adds nothing after two.
		assertEquals("two ", run(xsl, "<x/>", null));
		assertTrue(events.get(0) instanceof XSL.StyleSheetReloadEvent);

		// a template created in the stylesheet is saved to its file and used at once
		assertFalse(xsl.hasTemplateMatching("x"));
		// The new template is compiled in and written into page.xsl, so the next run prints made
		// for x.
		xsl.createTemplateMatching("x", XMLUtil.loadDocument("<b>made</b>").getDocumentElement());
		assertTrue(xsl.hasTemplateMatching("x"));
		assertEquals("two made", run(xsl, "<x/>", null));
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("<xsl:template match=\"x\"><b>made</b></xsl:template>"));
	}
}
