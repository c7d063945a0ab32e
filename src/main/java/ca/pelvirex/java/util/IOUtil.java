/*
 * Static helpers for text, streams and files, with text always read and written as UTF-8. The copy
 * methods always close their input and close the output only when asked to. readFromFile and
 * readFromURL open a stream and leave the closing to readFromStream.
 */
package ca.pelvirex.java.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Static stream and file helpers.
 */
public class IOUtil {

	/**
	 * Reads to the end of the stream and closes it.
	 */
	public static String readFromStream(InputStream in) throws IOException {
		try {
			// The whole stream is held in memory as one string.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public static String readFromFile(File f) throws IOException {
		return readFromStream(new FileInputStream(f));
	}

	public static String readFromURL(URL u) throws IOException {
		return readFromStream(u.openStream());
	}

	/**
	 * Overwrites the file with the content.
	 */
	public static void write(String content, File f) throws IOException {
		// A bare name such as "out.txt" has no parent, so no folders are made.
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Copies and closes in; out is flushed but stays open.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copy(in, out, false);
	}

	public static void copy(InputStream in, OutputStream out, boolean closeOut) throws IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			in.close();
			// Runs even when the copy fails, so the output is closed whenever closeOut is true.
			if (closeOut) out.close();
		}
	}

	public static void copy(Reader in, Writer out, boolean closeOut) throws IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			in.close();
			if (closeOut) out.close();
		}
	}

	/**
	 * Copies a file, creating the target's folders.
	 */
	public static void copy(File from, File to) throws IOException {
		if (to.getParentFile() != null) to.getParentFile().mkdirs();
		// Both streams are opened here, so both are closed.
		copy(new FileInputStream(from), new FileOutputStream(to), true);
	}

	public static void moveFile(File from, File to) throws IOException {
		// renameTo can fail, for example across file systems. The fallback copies the file and
		// then deletes the source, and if that delete fails the copy stays at the target.
		if (!from.renameTo(to)) {
			copy(from, to);
			if (!from.delete()) throw new IOException("Could not delete: " + from);
		}
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDir(File dir) {
		// listFiles returns null for a plain file or a folder that cannot be read, which ends the
		// recursion.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteDir(c);
			}
		}
		// The delete result is ignored, so any part that cannot be deleted stays without an error.
		dir.delete();
	}

	public static File getTempDirectory() {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		tmp.mkdirs();
		return tmp;
	}
}
