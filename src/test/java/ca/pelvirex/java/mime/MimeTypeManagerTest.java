/*
 * Checks that MimeTypeManager takes the type from the name's extension alone, whatever its case,
 * throws when there is none or it is unknown, and that ResultStream falls back to
 * application/octet-stream for such a file.
 */
package ca.pelvirex.java.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.web.stream.ResultStream;

public class MimeTypeManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typeComesFromTheExtensionOfTheNameOnly() throws Exception {
		assertEquals("text/html", MimeTypeManager.getMimeTypeFor("/a.b/Index.HTML").toString());
		assertEquals("image", MimeTypeManager.getMimeTypeFor(new File("x/logo.Png")).getMajor());
		// The only dot in "dir.d/README" is in the folder name, so its expected failure shows the
		// extension comes from the last path segment.
		for (String name : new String[] {"dir.d/README", "data.zzz"}) {
			try {
				MimeTypeManager.getMimeTypeFor(name);
				fail(name);
			} catch (CouldNotDivineMimeTypeException e) {
			}
		}
		try (ResultStream rs = new ResultStream(tmp.newFile("data.zzz"))) {
			assertEquals(MimeType.APPLICATION_OCTET_STREAM, rs.getMimeType());
		}
	}
}
