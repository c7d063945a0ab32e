package ca.pelvirex.web.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Combined scripts and styles are cache files of their sources: one whose source changed while the
 * server was stopped is removed when the cache index is read again.
 */
public class CacheDirectoryManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSourceChangedWhileStoppedRemovesItsCacheFilesAtTheNextStart() throws Exception {
		File dir = tmp.newFolder("dyn");
		File source = tmp.newFile("a.js");
		File combined = new File(dir, "1.js");
		Files.write(combined.toPath(), "var a;".getBytes());
		new CacheDirectoryManager(dir).addMonitor(source.toURI().toURL(), combined);
		assertTrue(new File(dir, ".cache").exists());

		new CacheDirectoryManager(dir);
		assertTrue(combined.exists());
		source.setLastModified(source.lastModified() + 10000);
		new CacheDirectoryManager(dir);
		assertFalse(combined.exists());
	}
}
