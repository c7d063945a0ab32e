package ca.pelvirex.repository.io;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes stored objects as XML (ClassTransformer) into a zip file: an entry {@code <class>.xml}
 * with the list of all objects of each added class, and {@code <class>/<key>.xml} for each added
 * instance. With nothing added, every stored class is exported.
 */
public class Exporter {
	private final File file;
	private final List<Class<?>> classes = new ArrayList<Class<?>>();
	private final List<Object[]> instances = new ArrayList<Object[]>();

	Exporter(File file) {
		this.file = file;
	}

	/** Adds every class the repository has a table for. */
	public void addAllKnownClasses() {
		ObjectRepositoryConnection conn = RepositoryManager.getRepository().takeConnection();
		try {
			addClasses(conn.getStoredClasses());
		} finally {
			conn.returnToRepository();
		}
	}

	public void addClasses(List<Class<?>> added) {
		for (Class<?> c : added) {
			if (!classes.contains(c)) {
				classes.add(c);
			}
		}
	}

	/** Adds the object of the type (which may be an interface) with that key. */
	public void addInstance(Class<?> type, Object key) {
		instances.add(new Object[] { type, key });
	}

	/** Writes the zip file (making its folder) and returns it. */
	public File export() throws IOException, ObjectRepositoryException {
		if (classes.isEmpty() && instances.isEmpty()) {
			addAllKnownClasses();
		}
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Class<?> c : classes) {
				entry(zip, c.getName() + ".xml", new ArrayList<Object>(JSQLQuery.getAllObjectsQuery(c).getObjects()));
			}
			for (Object[] i : instances) {
				Object o = JSQLQuery.getByKeyQuery((Class<?>) i[0], i[1]).getObject();
				entry(zip, o.getClass().getName() + "/" + i[1] + ".xml", o);
			}
		}
		return file;
	}

	private static void entry(ZipOutputStream zip, String name, Object content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(new ClassTransformer(content).toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
