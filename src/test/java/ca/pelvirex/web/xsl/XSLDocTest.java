/*
 * Runs XSLDoc through its -in and -out options, once on a single stylesheet and once on a folder,
 * and reads the documents it writes into the output folder. A comment just before a parameter or a
 * template becomes that item's dd description. A parameter's select value is shown as its default.
 * In a folder, only the .xsl files are documented.
 */
package ca.pelvirex.web.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XSLDoc with its default stylesheet, etc/xsldoc.xsl. */
public class XSLDocTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void documentsParametersAndTemplates() throws Exception {
		File in = tmp.newFile("page.xsl");
		Files.write(in.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
				+ "  <!-- Shown as the heading -->\n  <xsl:param name=\"title\" select=\"'Recipes'\"/>\n"
				+ "  <!-- One recipe line -->\n  <xsl:template match=\"recipe\"><p/></xsl:template>\n"
				+ "</xsl:stylesheet>").getBytes("UTF-8"));
		File out = tmp.newFolder("doc");
		// run returns 0 on success, and the document keeps the input's file name, page.xsl, inside
		// the out folder.
		assertEquals(0, new XSLDoc().run(new String[] { "-in", in.getPath(), "-out", out.getPath() }));
		String doc = new String(Files.readAllBytes(new File(out, "page.xsl").toPath()), "UTF-8");
		assertTrue(doc, doc.contains("<dt>title (default 'Recipes')</dt>") && doc.contains("<dd>Shown as the heading</dd>"));
		assertTrue(doc, doc.contains("match <code>recipe</code>") && doc.contains("<dd>One recipe line</dd>"));
	}

	@Test
	public void documentsEachStylesheetOfAFolder() throws Exception {
		File in = tmp.newFolder("in");
		for (String name : new String[] {"a", "b"}) {
			Files.write(new File(in, name + ".xsl").toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<!-- Template " + name + " --><xsl:template match=\"" + name + "\"/></xsl:stylesheet>").getBytes("UTF-8"));
		}
		// A file that is not a stylesheet must produce no output, which the listing of out checks
		// below.
		Files.write(new File(in, "notes.txt").toPath(), "not a stylesheet".getBytes("UTF-8"));
		File out = tmp.newFolder("doc");
		assertEquals(0, new XSLDoc().run(new String[] { "-in", in.getPath(), "-out", out.getPath() }));
		String[] docs = out.list();
		// The platform does not define the order of File.list, so the names are sorted before they
		// are compared.
		Arrays.sort(docs);
		assertEquals("[a.xsl, b.xsl]", Arrays.toString(docs));
		assertTrue(new String(Files.readAllBytes(new File(out, "b.xsl").toPath()), "UTF-8").contains("<dd>Template b</dd>"));
	}
}
