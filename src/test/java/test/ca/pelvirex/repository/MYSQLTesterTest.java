/*
 * Runs MYSQLTester.main against a database on local port 3306 and captures everything it prints.
 * It then checks that the id reported as stored is the id reported as fetched and removed.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;

/**
 * MYSQLTester against the MariaDB server on this machine (.ci/mariadb installs and starts it);
 * skipped when nothing answers on port 3306.
 */
public class MYSQLTesterTest {
	@Test
	public void storesPrintsFetchesAndRemovesAPerson() {
		// A one-second connection probe; if nothing listens, the test is skipped rather than
		// failed.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
		} catch (IOException e) {
			Assume.assumeNoException("No MariaDB server on 127.0.0.1:3306", e);
		}
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Both streams go to one buffer, so the output is found whichever stream main prints
			// to; finally restores the originals.
			System.setOut(new PrintStream(buf, true));
			System.setErr(new PrintStream(buf, true));
			MYSQLTester.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// The first number after Stored as: is captured and must reappear in the removal line.
		Matcher m = Pattern.compile("Stored as: (\\d+)\n").matcher(buf.toString());
		assertTrue(buf.toString(), m.find());
		assertTrue(buf.toString(), buf.toString().contains("Fetched and removed: " + m.group(1) + "\n"));
	}
}
