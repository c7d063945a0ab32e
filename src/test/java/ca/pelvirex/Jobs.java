package ca.pelvirex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test plumbing: programs run as a user runs them, each in a JVM of its own on the test class path
 * in a working folder (so on the default Derby database there), files put there, free ports, a
 * client that keeps cookies, and this JVM's repository in a folder.
 */
public class Jobs {

	/** A java command (JVM options, the main class, its arguments) in dir, its errors mixed into its output. */
	public static ProcessBuilder java(File dir, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	/** Starts the command and types stdin into it. */
	public static Process start(ProcessBuilder pb, String stdin) throws IOException {
		Process p = pb.start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		return p;
	}

	/** Runs the program in dir to its end with stdin typed in; it must exit with 0. @return its output */
	public static String run(File dir, String stdin, String... args) throws Exception {
		Process p = start(java(dir, args), stdin);
		String out = new String(p.getInputStream().readAllBytes()).replace("\r", "");
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/**
	 * Starts a server program in dir with stdin typed in, its output going to dir/server.log, and
	 * waits (a minute at most) until it says that it waits for connections.
	 */
	public static Process serve(File dir, String stdin, String... args) throws Exception {
		File log = new File(dir, "server.log");
		Process p = start(java(dir, args).redirectOutput(log), stdin);
		for (int i = 0; i < 600 && !new String(Files.readAllBytes(log.toPath())).contains("waiting for connections"); i++) {
			Thread.sleep(100);
		}
		return p;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void write(File dir, String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Copies the file, or the files below the folder but those in dyn/ folders, from here to the same path in dir. */
	public static void copy(String path, File dir) throws IOException {
		try (Stream<Path> files = Files.walk(new File(path).toPath())) {
			for (Path p : (Iterable<Path>) files.filter(f -> Files.isRegularFile(f) && !f.toString().contains("/dyn/"))::iterator) {
				File to = new File(dir, p.toString());
				to.getParentFile().mkdirs();
				Files.copy(p, to.toPath());
			}
		}
	}

	/** Points this JVM's repository at a Derby database in dir, with Derby's log there. */
	public static void repositoryIn(File dir) {
		System.setProperty("ca.pelvirex.repository.RepositoryManager.url", "jdbc:derby:" + dir + "/db;create=true");
		System.setProperty("derby.stream.error.file", dir + "/derby.log");
	}

	/** A client of one server that keeps the cookies it is sent and follows no redirects. */
	public static class Browser {
		private final String base;
		private String cookies = "";

		public Browser(String base) {
			this.base = base;
		}

		public HttpURLConnection get(String path, String userAgent) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("User-Agent", userAgent);
			c.setRequestProperty("Cookie", cookies);
			for (String set : c.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<String>())) {
				cookies += set.split(";")[0] + "; ";
			}
			return c;
		}

		/** A POST of the body, of that content type, with the cookies kept. */
		public HttpURLConnection post(String path, String contentType, byte[] body) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("Cookie", cookies);
			c.setRequestProperty("Content-Type", contentType);
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			return c;
		}
	}
}
