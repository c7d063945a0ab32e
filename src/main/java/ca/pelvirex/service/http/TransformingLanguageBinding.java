/*
 * Renders service, method, type and error descriptions by serializing the relevant spec (or
 * message) to XML and running it through an XSL stylesheet named at construction, writing the
 * result to the response stream under the configured content type. The stylesheet resource is
 * looked up again on every call rather than cached. The service and method dumps first check
 * permissions: on refusal they send a 403 page through dumpError and rethrow. On a transform
 * failure they set 500, switch to application/xml, write the serialized exception and then a short
 * text note. Subclasses supply only the resource name and content type.
 */
package ca.pelvirex.service.http;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.spec.SecureMethodSpecification;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.Servlet;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;
import ca.pelvirex.xml.xsl.XSL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <h2>
 * Transforms
 * </h2>
 * <p>
 * This "transforming" refers to XSL based transformation.
 * It is assumed that the base XML used for transformation is ca.pelvirex.xml.io.ClassTransformer's
 * XML serialization of the specs.
 */
public abstract class TransformingLanguageBinding implements ServiceLanguageBinding {
	/**
	 * Used for fallback output, since ClassTransformer's serialization of an exception is XML
	 * rather than the binding's own format.
	 */
	private static final String CONTENT_TYPE_XML = "application/xml";

	private static final Logger log = Logger.getLogger(TransformingLanguageBinding.class);
	private final String resourceName;
	private final String contentType;

	public TransformingLanguageBinding(String resourceName, String contentType) {
		super();
		this.resourceName = resourceName;
		this.contentType = contentType;
		// Fails fast: construction throws if the stylesheet is missing, and the stream is opened
		// and closed only to prove it is readable.
		URL res = ResourceManager.getResource(resourceName);
		if (res == null) {
			throw new RuntimeException("No resource: " + resourceName);
		}
		log.info("Loading " + getClass().getName() + " resource from: " + res);
		try {
			res.openStream().close();
		}
		catch (IOException e) {
			throw new RuntimeException("Error opening resource", e);
		}
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	/**
	 * Method dumpService.
	 * 
	 * @param spec ServiceSpecification
	 * @param response HttpServletResponse
	 * @param out OutputStream
	 * @throws IOException
	 */
	@Override
	public void dumpService(ServiceSpecification spec, HttpServletResponse response, OutputStream out) throws IOException {
		try {
			spec.assertPermission();
		}
		catch (SecurityException e) {
			dumpError(response, e.getClass().getName() + ": " + e.getMessage(), out, HttpServletResponse.SC_FORBIDDEN);
			throw e;
		}
		try {
			String xml = new ClassTransformer(spec).toString(true);

			response.setContentType(contentType);

			URL res = ResourceManager.getResource(resourceName);
			XSL xsl = XSL.getXSL(res);
			xsl.supressXMLHeader();
			// The transform writes into a string first, so nothing from a half-finished transform
			// reaches out before the error path runs.
			StringWriter writer = new StringWriter();

			Map<String, Object> params = new HashMap<String, Object>();

			// Exposes the current user to the stylesheet as parameter "user"; the method dump
			// passes no parameters.
			params.put("user", Security.getCurrentUser());
			xsl.transform(new StringReader(xml), params, writer);
			copy(writer.toString(), out);
		}
		catch (Exception e) {
			log.warn("Error transforming", e);
			// An IllegalStateException from setting the status is swallowed so the error body is
			// still written.
			try {
				Servlet.setStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			catch (IllegalStateException ee) {
			}
			response.setContentType(CONTENT_TYPE_XML);
			try {
				new ClassTransformer(e).to(out);
			}
			catch (TransformerError e1) {
				log.warn("Error dumping error", e1);
			}
			// Written even when serializing the exception itself failed, so the response is never
			// left empty.
			out.write("Error transforming, see log.".getBytes());
		}
	}

	/**
	 * Copies the text in chunks of up to 10240 chars through an OutputStreamWriter using the
	 * platform default charset, flushing after each chunk; empty text writes nothing. The caller
	 * keeps ownership of out: it is flushed but never closed.
	 */
	private void copy(String text, OutputStream out) throws IOException {
		BufferedReader in = new BufferedReader(new StringReader(text));
		BufferedWriter bufout = new BufferedWriter(new OutputStreamWriter(out));
		try {
			// Transfer bytes from in to out
			char buff[] = new char[10240];
			int numRead = in.read(buff);
			while (numRead > -1) {
				bufout.write(buff, 0, numRead);
				bufout.flush();
				numRead = in.read(buff);
			}
		}
		finally {
			in.close();
			bufout.flush();
		}
	}

	/**
	 * Method dumpServiceMethod.
	 * 
	 * @param spec ServiceSpecification
	 * @param mSpec SecureMethodSpecification
	 * @param response HttpServletResponse
	 * @param out OutputStream
	 * @throws IOException
	 */
	@Override
	public void dumpServiceMethod(ServiceSpecification spec, SecureMethodSpecification mSpec, HttpServletResponse response, OutputStream out)
			throws IOException {
		try {
			spec.assertPermission();
			mSpec.assertPermission();
		}
		catch (SecurityException e) {
			dumpError(response, e.getClass().getName() + ": " + e.getMessage(), out, HttpServletResponse.SC_FORBIDDEN);
			throw e;
		}
		try {
			URL res = ResourceManager.getResource(resourceName);

			XSL xsl = XSL.getXSL(res);

			String xml = new ClassTransformer(mSpec).toString(true);

			if (log.isDebugEnabled()) {
				log.debug("Javascript method generation xml:\n" + xml);
			}

			response.setContentType(contentType);

			xsl.supressXMLHeader();
			StringWriter strWriter = new StringWriter();
			// The method XML is wrapped in a dump-method element whose service-class attribute
			// names the owning service, so the stylesheet can see which service the method belongs
			// to.
			xsl.transform(new StringReader("<dump-method service-class='" + spec.getServiceClassAsString() + "'>" + xml + "</dump-method>"),
					strWriter);
			copy(strWriter.toString(), out);
		}
		catch (Exception e) {
			log.warn("Error transforming", e);
			try {
				Servlet.setStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			catch (IllegalStateException ee) {
			}
			response.setContentType(CONTENT_TYPE_XML);
			try {
				new ClassTransformer(e).to(out);
			}
			catch (TransformerError e1) {
				log.warn("Error dumping error", e1);
			}
			out.write("Error transforming, see log.".getBytes());
		}
	}

	/**
	 * Method dumpError.
	 * 
	 * @param response HttpServletResponse
	 * @param err String
	 * @param out OutputStream
	 * @param code int
	 * @throws IOException
	 */
	@Override
	public void dumpError(HttpServletResponse response, String err, OutputStream out, int code) throws IOException {
		try {
			// Status is set before any body; if it cannot be set, the failure is only logged and
			// the page is still rendered.
			Servlet.setStatus(response, code);
		}
		catch (IllegalStateException ee) {
			log.warn("Code already set!");
		}
		try {
			URL res = ResourceManager.getResource(resourceName);
			XSL xsl = new XSL(res);

			response.setContentType(contentType);

			xsl.supressXMLHeader();

			// Appending "" turns the StringBuffer from getRequestURL into a String.
			String url = RequestHandlerThread.getRequest().getRequestURL() + "";
			// Both the URL and the message are escaped so the input stays well-formed: a message
			// a<b becomes a&lt;b inside the error element. Output goes straight to out,
			// unbuffered.
			xsl.transform(new StringReader("<error url=\"" + escapeXml(url) + "\">" + escapeXml(err) + "</error>"), out);

			out.flush();
		}
		catch (Exception e) {
			log.warn("Error transforming", e);
			response.setContentType(CONTENT_TYPE_XML);
			try {
				new ClassTransformer(e).to(out);
			}
			catch (TransformerError e1) {
				log.warn("Error dumping error", e1);
			}
			// No status is set here because it was already attempted above.
			out.write("Error transforming, see log.\n".getBytes());
		}
	}

	/**
	 * Escapes the five predefined XML entities; null gives "". Example: a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Method dumpType.
	 * 
	 * @param spec ClassSpecification
	 * @param response HttpServletResponse
	 * @param out OutputStream
	 * @throws IOException
	 */
	@Override
	public void dumpType(ClassSpecification spec, HttpServletResponse response, OutputStream out) throws IOException {
		try {
			URL res = ResourceManager.getResource(resourceName);

			XSL xsl = XSL.getXSL(res);

			response.setContentType(contentType);

			xsl.supressXMLHeader();

			// The type XML is wrapped in a type element carrying the declaring class name, and the
			// full input is logged at info level on every call.
			String xml = "<type class=\"" + spec.getDeclaringClass().getName() + "\">\n" + new ClassTransformer(spec).toString(true) + "</type>";
			log.info("Input type xml to: " + resourceName + "\n" + xml);
			xsl.transform(new StringReader(xml), out);
		}
		catch (Exception e) {
			// Any failure becomes a 500 page through dumpError, whose message names only the
			// stylesheet resource.
			dumpError(response, "Error transforming from: " + resourceName, out, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
