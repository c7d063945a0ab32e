package ca.pelvirex.web.path;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for classes which are capable of handling HTTP requests. These classes
 * maintain state for the duration of a single request.
 * 
 * When delivering a stream, the Content-Type is set according to the given
 * mime type, and the Last-Modified field to the lastModified value, if known.
 * PathHandlers should flush any data they create whenever this makes sense, in
 * order to expedite the delivery of data to the end user.
 */
@Register
public abstract class PathHandler {
	protected static final long CONTENT_LENGTH_UNKNOWN = -1L;
	protected static final long LAST_MODIFIED_UNKNOWN = -1L;

	protected HttpServletResponse response;
	protected QueryParams params;
	protected HttpServletRequest request;
	byte[] buff = new byte[512];
	private OutputStream out;

	/**
	 * Processes the request.
	 * 
	 * Stores the request state and calls handle(OutputStream), returning its
	 * result.
	 * 
	 * @throws Exception
	 */
	public final Object handle(OutputStream out, HttpServletRequest request,
			HttpServletResponse response, QueryParams params) throws Exception {

		// Fields are stored before delegating because deliverStream and deliverHTML read response
		// and out from them, so an instance holds one request's state at a time.
		this.request = request;
		this.response = response;
		this.params = params;
		this.out = out;
		return handle(out);
	}

	/**
	 * Do not override this if using handle(out), instead override
	 * handle(PrintWriter).
	 * 
	 * @param out
	 *            Only close this if you are done using it entirely, if you have
	 *            no need to write any further data ever.
	 * @return the result. If we are indicating redirection, return the
	 *         fully-qualified target string. The mime-type should be set to
	 *         HTML.
	 * @throws Exception
	 */
	protected Object handle(OutputStream out) throws Exception {
		Writer w = new OutputStreamWriter(out);
		Object result = handle(w);
		try {
			// Flushes so text buffered by the writer reaches out, without closing out. Only a
			// handler that returned is flushed: on an exception nothing is sent, so the caller can
			// still answer with its error page or redirect. Flush errors are swallowed so they do
			// not replace the handler's own result.
			w.flush();
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Do not override this if using handle(out), instead override
	 * handle(PrintWriter).
	 * 
	 * @param w
	 *            Only close this if you are done using it entirely, if you have
	 *            no need to write any further data ever.
	 * @return the result. If we are indicating redirection, return the
	 *         fully-qualified target string. The mime-type should be set to
	 *         HTML.
	 * @throws IOException
	 * @throws WebException
	 */
	protected Object handle(Writer w) throws IOException, WebException {
		PrintWriter pw = new PrintWriter(w);
		Object result = handle(pw);
		try {
			pw.flush();
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Returns true if this PathHandler will handle the given path.
	 * 
	 * @throws WebException
	 * @throws IOException
	 */
	abstract public boolean canHandle(String path) throws WebException, IOException;

	/**
	 * Override this to write the response; the default throws.
	 * 
	 * @param w
	 * @throws IOException
	 * @throws WebException
	 */
	protected Object handle(PrintWriter w) throws IOException, WebException {
		throw new RuntimeException("override either of the handle methods in: "
				+ getClass().getName());
	}

	protected void deliverStream(URL srcURL) throws IOException,
			CouldNotDivineMimeTypeException {
		URLConnection srcConn = srcURL.openConnection();
		MimeType mime = MimeTypeManager.getMimeTypeFor(srcURL.getFile());
		long contentLength = srcConn.getContentLength();
		long lastModified = srcConn.getLastModified();
		BufferedInputStream in = new BufferedInputStream(srcConn
				.getInputStream());
		try {
			deliverStream(in, contentLength, lastModified, mime);
		} finally {
			in.close();
		}
	}

	/**
	 * Deliver the given stream to the output.
	 * 
	 * @param in
	 * @param contentLength
	 * @param lastModified
	 * @param type
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void deliverStream(InputStream in, long contentLength,
			long lastModified, MimeType type) throws FileNotFoundException,
			IOException {
		// URLConnection.getContentLength reports an unknown length as -1, the same value as
		// CONTENT_LENGTH_UNKNOWN, so no Content-Length header is sent then.
		if (contentLength != CONTENT_LENGTH_UNKNOWN) {
			response.setContentLength((int) contentLength);
		}

		if (lastModified != LAST_MODIFIED_UNKNOWN) {
			response.addDateHeader("Last-Modified", lastModified);
			// Expires of 0 is a date in the past, so clients treat the copy as stale at once and
			// revalidate it against Last-Modified.
			response.setDateHeader("Expires", 0);
		} else {
			// The content could be anything but we will likely cache it
			long lastChangedInMillis = System.currentTimeMillis()
					- lastModified;
			if (lastChangedInMillis < 1000 * 60 * 60) {
				response.setDateHeader("Expires", 0); // will cause a conditional
												// GET
			} else {
				// Caches for two hours: 1000 * 60 * 60 * 2 = 7,200,000 ms after now.
				response
						.setDateHeader("Expires",
								System.currentTimeMillis() + 1000 * 60 * 60 * 2);
			}

		}
		// Lets the browser cache the body but keeps shared caches from storing it.
		response.addHeader("Cache-Control", "private");
		deliverStream(in, type);
	}

	protected void deliverStream(InputStream in, MimeType type)
			throws IOException {
		// Headers have to be set before the first body write, which may commit the response.
		response.setContentType(type.toString());

		try {
			int read;
			// Copies in chunks the size of buff (512 bytes) until read returns no more bytes.
			for (read = in.read(buff); read > 0; read = in.read(buff)){
				out.write(buff, 0, read);
				Thread.yield();
			}
		} finally {
			try {
				out.flush();
				out.flush();
				in.close();
			} catch (Throwable t) {
			}
		}
	}

	protected void deliverHTML(PrintWriter out, String html) throws IOException {
		// The content type is set before the HTML is printed, while headers can still change.
		response.setContentType(MimeType.TEXT_HTML.toString());
		out.println(html);
	}

}
