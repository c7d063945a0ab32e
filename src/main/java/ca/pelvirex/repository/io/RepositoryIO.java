package ca.pelvirex.repository.io;

import ca.pelvirex.repository.ObjectRepositoryException;

import java.io.File;
import java.io.IOException;

/**
 * Export of the repository's objects.
 */
public class RepositoryIO {
	/** An exporter writing the zip file at zipPath. */
	public static Exporter createExporter(String zipPath) throws IOException, ObjectRepositoryException {
		return new Exporter(new File(zipPath));
	}
}
