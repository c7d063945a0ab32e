/*
 * Runs main in a new JVM whose working folder is a program root holding var/t/a.txt, with a class
 * path that starts with a folder holding WEB-INF/var/t copies and the INDEX listing. The test
 * expects the local file to come before the packaged one and a path with a leading slash to be
 * found too. The folder path var/t gets no entry of its own.
 */
package ca.pelvirex.java.packager.resource;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.java.util.IOUtil;

public class ResourceManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Run in a program root: reports where each path is found, then the full listing.
	 */
	public static void main(String[] args) throws Exception {
		for (String p : args) {
			ResourceEntry e = ResourceManager.getResourceEntry(p);
			System.out.println(p + " " + (e == null ? "none" : e.isLocal() ? "local" : "packaged"));
		}
		for (ResourceEntry e : ResourceManager.getResourceEntries()) {
			System.out.println("entry " + e.getPath() + " " + (e.isLocal() ? "local" : "packaged"));
		}
		// For args[0], var/t/a.txt in the test, the count is expected to be 2: getResources
		// returns both the local and the packaged copy, where getResourceEntry gives one.
		System.out.println("all " + ResourceManager.getResources(args[0]).size());
	}

	@Test
	public void localFileComesBeforeThePackagedCopy() throws Exception {
		File root = tmp.newFolder("app"), cp = tmp.newFolder("cp");
		IOUtil.write("local", new File(root, "var/t/a.txt"));
		IOUtil.write("packaged", new File(cp, "WEB-INF/var/t/a.txt"));
		IOUtil.write("packaged", new File(cp, "WEB-INF/var/t/b.txt"));
		IOUtil.write("var/t/a.txt\nvar/t/b.txt\n", new File(cp, ResourceManager.INDEX));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				cp + File.pathSeparator + System.getProperty("java.class.path"), getClass().getName(),
				"var/t/a.txt", "/var/t/b.txt", "var/t").directory(root).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = IOUtil.readFromStream(p.getInputStream());
		assertEquals(0, p.waitFor());
		assertEquals("var/t/a.txt local\n/var/t/b.txt packaged\nvar/t none\n"
				+ "entry var/t/a.txt local\nentry var/t/b.txt packaged\nall 2\n", out);
	}
}
