/*
 * Runs HTMLExporter over a temporary input folder and checks the output folder it writes. Names
 * with a query part have "?" turned into "." and "&" into "+". A ".page" name ends in ".html".
 * Links in the copied pages point at the new names. The input stays unchanged, and the exit code
 * tells a usage error from help.
 */
package ca.pelvirex.web.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTMLExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsRenamedCopiesWithLinksToThem() throws Exception {
		File in = tmp.newFolder("in");
		File out = new File(tmp.getRoot(), "out");
		// The "sub.d" folder checks that a dot in a directory name is not taken for the file's
		// extension: "sub.d/list?x=1" becomes "sub.d/list.x=1" with no ".html" added.
		new File(in, "sub").mkdir();
		new File(in, "sub.d").mkdir();
		// The first href escapes its ampersand as "&amp;", yet it must end up pointing at the file
		// whose name holds a plain "&", so the exporter has to read the attribute unescaped.
		String page = "<a href=\"view.page?id=3&amp;x=4\">v</a><a href=\"sub/list.page\">l</a><a href=\"sub.d/list?x=1\">d</a>";
		Files.writeString(new File(in, "index.html").toPath(), page);
		Files.writeString(new File(in, "view.page?id=3&x=4").toPath(), "v");
		// The relative link back up to "../index.html" has to survive the copy unchanged, as the
		// last checks show.
		Files.writeString(new File(in, "sub/list.page").toPath(), "<a href=\"../index.html\">i</a>");
		Files.writeString(new File(in, "sub.d/list?x=1").toPath(), "d");

		assertEquals(0, new HTMLExporter().run(new String[] {"-in", in.getPath(), "-out", out.getPath()}));

		assertEquals("v", Files.readString(new File(out, "view.id=3+x=4.html").toPath()));
		String index = Files.readString(new File(out, "index.html").toPath());
		assertTrue(index, index.contains("href=\"view.id=3+x=4.html\"") && index.contains("href=\"sub/list.html\"")
				&& index.contains("href=\"sub.d/list.x=1\""));
		assertEquals("d", Files.readString(new File(out, "sub.d/list.x=1").toPath()));
		assertTrue(Files.readString(new File(out, "sub/list.html").toPath()).contains("href=\"../index.html\""));
		// The exporter must write only under -out: the input page is compared byte for byte with
		// what was written.
		assertEquals(page, Files.readString(new File(in, "index.html").toPath()));
	}

	@Test
	public void usageErrorIsNonZeroAndHelpIsZero() throws Exception {
		// Without -in the run must fail with a non-zero code, while "--help" alone counts as
		// success.
		assertNotEquals(0, new HTMLExporter().run(new String[] {"-out", tmp.getRoot().getPath()}));
		assertEquals(0, new HTMLExporter().run(new String[] {"--help"}));
	}
}
