/*
 * Stores files in a directory on disk and serves them back over HTTP by their path relative to
 * that directory. init must run first: it reads the base directory and external URL parameters,
 * creates the directory, and registers the instance in a static map keyed by absolute path, which
 * getDefaultInstance and getSandboxByBaseDir read. importStream writes a file, records its
 * credentials and returns its external URL; handle maps the request path back to that name, checks
 * any recorded credentials, confines the path to the base directory and streams the file.
 */
package ca.pelvirex.web.servlet.sandbox;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.web.servlet.SimpleServlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * SandBoxServlet stores and retrieves files when they are identified by a
 * specific name (relative path).  Instances are kept in memory when created
 * and can be retrived with getDefaultInstance.
 */
public class SandboxServlet extends SimpleServlet {

	private static final long serialVersionUID = 1L;
	public static final String PARAM_BASE_DIR = "baseDir";
	public static final String PARAM_EXTERNAL_URL = "externalURL";

	private static final Logger log = LogManager
			.getLogger(SandboxServlet.class);

	/**
	 * Shared by all instances; a later sandbox with the same absolute base path replaces the
	 * earlier one.
	 */
	private static final Map<String, SandboxServlet> sandboxByBaseDir = new HashMap<String, SandboxServlet>();
	public static final File DEFAULT_SANDBOX_ROOT = new File(
			"var/sandbox");
	private File baseDir;
	private URL extURL;
	/**
	 * Kept only in memory and keyed by the name exactly as passed to importStream; names with no
	 * entry, including those imported with null credentials, are served without a credential
	 * check.
	 */
	private Map<String, Credentials> credentialsByFileName = new HashMap<String, Credentials>();

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);

		String path = config.getInitParameter(PARAM_BASE_DIR);
		if (path == null) {
			throw new ServletException("Expected: " + PARAM_BASE_DIR
					+ " init parameter");
		}

		baseDir = new File(path);
		if (baseDir == null) {
			baseDir = DEFAULT_SANDBOX_ROOT;
			log
					.warn("No " + PARAM_BASE_DIR
							+ " param specified, using current working dir: "
							+ baseDir.getAbsolutePath());
		}

		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}

		// Keyed by the absolute path, so getSandboxByBaseDir needs that exact string rather than a
		// relative one such as var/sandbox.
		sandboxByBaseDir.put(baseDir.getAbsolutePath(), this);

		String extURLStr = config.getInitParameter(PARAM_EXTERNAL_URL);
		if (extURLStr == null) {
			throw new ServletException("Expected " + PARAM_EXTERNAL_URL
					+ " init parameter.");
		}
		try {
			this.extURL = new URL(extURLStr);
		} catch (MalformedURLException e) {
			throw new ServletException(PARAM_EXTERNAL_URL
					+ " parameter is not a url: " + extURLStr);
		}
	}

	/**
	 * The user name and the password are each 7 random letters, which keeps them free of the colon
	 * that handle splits user info on.
	 */
	public static Credentials createTemporaryCredentials() {
		return new Credentials(TextUtil.generateRandomAlphaString(7),
				TextUtil.generateRandomAlphaString(7));
	}

	public URL importStream(InputStream stream, String name,
			Credentials credentials) {
		File file = new File(this.baseDir, name);
		file.getParentFile().mkdirs();
		try {
			IOUtil.copy(stream, new FileOutputStream(file));
			this.credentialsByFileName.put(name, credentials);
			// The returned URL is the external URL, a slash and the name, so a name such as
			// dir/a.txt is appended as /dir/a.txt.
			URL url = new URL(extURL.toString() + "/" + name);
			log.info("Imported into sandbox:\n name:" + name + "\n as:" + url
					+ "\n sandbox:" + baseDir.getAbsolutePath());
			return url;
		} catch (IOException e) {
			throw new RuntimeException("Unexpected", e);
		}
	}

	public URL importStream(File toImport, String baseName,
			Credentials credentials) throws FileNotFoundException {
		return importStream(new BufferedInputStream(new FileInputStream(
				toImport)), baseName, credentials);
	}

	/**
	 * When several sandboxes are registered, the one returned depends on HashMap iteration order.
	 */
	public static SandboxServlet getDefaultInstance() {
		if (sandboxByBaseDir.isEmpty()) {
			throw new RuntimeException(
					"No sandboxes are known.  Is servlet engine running?");
		}
		return sandboxByBaseDir.values().iterator().next();
	}

	public static SandboxServlet getSandboxByBaseDir(String baseDir)
			throws NoSuchObjectException {
		SandboxServlet sandbox = sandboxByBaseDir.get(baseDir);
		if (sandbox == null) {
			String known = "";
			for (String curr : sandboxByBaseDir.keySet()) {
				known += "\n  " + curr;
			}
			throw new NoSuchObjectException("No sandbox for base: " + baseDir
					+ " known: " + known);
		} else
			return sandbox;
	}

	@Override
	protected void handle(final HttpServletRequest request,
			final HttpServletResponse response, final OutputStream out)
			throws IOException {

		URL reqURL = new URL("" + request.getRequestURL());
		// strip leading slashes, then drop the first path segment
		String name = request.getRequestURI();
		while (name.startsWith("/"))
			name = name.substring(1);
		if (name.contains("/")) {

			name = name.substring(name.indexOf("/") + 1);
		} else {
			name = "";
		}
		// For example, the URI /sandbox/dir/a%20b.txt becomes dir/a b.txt, and /sandbox alone
		// becomes the empty name that maps to the base directory; only %20 is decoded, and other
		// escapes are left as they are.
		name = name.replace("%20", " ");

		Credentials cred = this.credentialsByFileName.get(name);
		// The URL user info must split on ":" into exactly a user and a password, so missing or
		// malformed user info gives 500 and a mismatch gives 401.
		if (cred != null) {
			String userInfo = reqURL.getUserInfo();
			if (userInfo == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Expeced user and path in request url.");
				return;
			}
			String[] userSplit = userInfo.split(":");
			if (userSplit.length != 2) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Expeced user and path in request url.");
				return;
			}
			if (!(cred.getPass().equals(userSplit[1]) && cred.getUser().equals(
					userSplit[0]))) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Incorrect user or password.");
				return;
			}
		}

		File toStream = new File(baseDir, name);
		// Exceptions thrown here reach SimpleServlet._doGet, which logs them and answers 500 if
		// nothing has been committed yet.
		if (!isWithinBaseDir(toStream)) {
			log.warn("Outside of sandbox: " + toStream.getAbsolutePath());
			throw new FileNotFoundException(request.getRequestURI());
		}
		if (!toStream.exists()) {
			log.warn("FileNotFound: " + toStream.getAbsolutePath());
			throw new FileNotFoundException(request.getRequestURI());
		}
		// A directory yields an empty response with the default status.
		if (toStream.isDirectory()) {
			return;
		}
		try {
			String typeStr = MimeTypeManager.getMimeTypeFor(toStream)
					.toString();
			response.setHeader("Content-Type", typeStr);
			log.info("Streaming: " + toStream.getAbsolutePath() + " (" + typeStr
					+ ")");
		} catch (CouldNotDivineMimeTypeException e) {
			// Without a known type the file is still streamed, only with no Content-Type header.
			log.info("Streaming: " + toStream.getAbsolutePath() + " (unknown)");
			e.printStackTrace();
		}
		this.copy(new FileInputStream(toStream), out, toStream.length());
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links; the trailing separator on the
	 * prefix means a base of /srv/box accepts /srv/box/a but not /srv/boxer.
	 */
	private boolean isWithinBaseDir(File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Copies in 10 KB chunks, flushing after each one; when debug logging is on, it also rewrites
	 * a single progress line on standard output using a carriage return.
	 */
	private void copy(InputStream stream, OutputStream out, long len)
			throws IOException {
		InputStream in = new BufferedInputStream(stream);

		byte[] buff = new byte[1024 * 10];
		int numRead = in.read(buff);
		int padLen = 0;
		if (log.isDebugEnabled()) {
			System.out.println();
			// The byte count is padded to the number of digits in len, for example 5 for a
			// 20480-byte file.
			padLen = ("" + len).length();
		}
		long total = 0;
		long start = System.currentTimeMillis();
		while (numRead > -1) {
			out.write(buff, 0, numRead);
			out.flush();
			total += numRead;
			if (log.isDebugEnabled()) {
				// With total 5120 and len 20480 this gives 25 percent; throughput is bytes per
				// elapsed second divided by 1024.
				long percent = Math
						.round((double) total / (double) len * 100.0);
				double seconds = (System.currentTimeMillis() - start) / 1000.0;
				double speed = total / seconds;
				long thruput = Math.round(speed / 1024.0);
				System.out.print("\rSent: "
						+ TextUtil.pad(total + "", padLen, " ", false, true)
						+ "/" + len + " bytes (" + percent + "%) at "
						+ thruput + " Kb/s");
			}
			numRead = in.read(buff);
		}
		if (log.isDebugEnabled()) {
			System.out.println();
		}
		// Closing the buffered wrapper also closes the file stream, while out stays open for the
		// caller to flush.
		in.close();
	}

}
