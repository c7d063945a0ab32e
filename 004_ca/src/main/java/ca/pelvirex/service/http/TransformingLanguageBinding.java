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
 * Base for bindings that turn a service, method, type or error into XML and run it through one
 * stylesheet resource. Subclasses give the resource name and the response content type.
 */
public abstract class TransformingLanguageBinding implements
		ServiceLanguageBinding {

	private static final String CONTENT_TYPE_XML = "application/xml";

	private static final Logger log = Logger
			.getLogger(TransformingLanguageBinding.class);

	


	private final String resourceName;
	private final String contentType;

	public TransformingLanguageBinding(String resourceName, String contentType) {
		this.resourceName = resourceName;
		this.contentType = contentType;
		// The resource is resolved here only so a missing one fails at construction. Each dump
		// looks it up again by name.
		URL res = ResourceManager.getResource(resourceName);
		if (res == null) {
			throw new RuntimeException("No resource: " + resourceName);
		}

		/* open it once so an unreadable resource fails early */
		log.info("Loading " + getClass().getName() + " resource from: " + res);
		try {
			res.openStream().close();
		} catch (IOException e) {
			throw new RuntimeException("Error opening resource", e);
		}

	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void dumpService(ServiceSpecification spec,
			HttpServletResponse response, OutputStream out) throws IOException {

		try {
			// On a permission failure the error is written with 403, then rethrown so the caller
			// sees it too.
			spec.assertPermission();
		} catch (SecurityException e) {
			dumpError(response, e.getClass().getName() + ": " + e.getMessage(),
					out, HttpServletResponse.SC_FORBIDDEN);
			throw e;
		}
		try {
			String xml = (new ClassTransformer(spec).toString(true));

			response.setContentType(contentType);

			URL res = ResourceManager.getResource(resourceName);
			XSL xsl = XSL.getXSL(res);
			xsl.supressXMLHeader();
			StringWriter writer = new StringWriter();
			Map<String, Object> params = new HashMap<String, Object>();
			// The stylesheet gets the current user as the parameter "user".
			params.put("user", Security.getCurrentUser());
			xsl.transform(new StringReader(xml), params, writer);
			String js = writer.toString();
			copy(js, out);

		} catch (Exception e) {
			log.warn("Error transforming", e);
			// The status may already be committed. The exception is ignored so the error body is
			// still written.
			try {
				Servlet.setStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (IllegalStateException ee) {

			}
			response.setContentType(CONTENT_TYPE_XML);
			try {
				(new ClassTransformer(e)).to(out);
			} catch (TransformerError e1) {
				log.warn("Error dumping error", e1);
			}
			out.write("Error transforming, see log.".getBytes());

		}
	}

	/**
	 * Escapes the five XML special characters for use in text and attribute values. Null gives "".
	 * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes in chunks of up to 10240 chars and flushes after each, using the platform default
	 * charset. The stream is left open, so the caller can keep writing.
	 */
	private void copy(String js, OutputStream out) throws IOException {
		BufferedReader in = new BufferedReader(new StringReader(js));
		BufferedWriter bufout = new BufferedWriter(new OutputStreamWriter(out));
		char[] buff = new char[10240];
		for (int numRead = in.read(buff); numRead > -1; numRead = in.read(buff)) {
			bufout.write(buff, 0, numRead);
			bufout.flush();
		}
		in.close();
		bufout.flush();
	}

	@Override
	public void dumpServiceMethod(ServiceSpecification spec,
			SecureMethodSpecification mSpec, HttpServletResponse response, OutputStream out)
			throws IOException {

		try {
			spec.assertPermission();
			mSpec.assertPermission();
		} catch (SecurityException e) {
			dumpError(response, e.getClass().getName() + ": " + e.getMessage(),
					out, HttpServletResponse.SC_FORBIDDEN);
			throw e;
		}

		try {
			//do methodspec to xml.
			URL res = ResourceManager.getResource(resourceName);
			XSL xsl = XSL.getXSL(res);

			//get the xml
			String xml = (new ClassTransformer(mSpec).toString(true));

			//Print for debugging.
			if (log.isDebugEnabled()) {
				log.debug("Javascript method generation xml:\n" + xml);
			}

			// Always the JavaScript type, whatever content type this binding was built with.
			response.setContentType("application/x-javascript");

			//write to out stream.
			xsl.supressXMLHeader();
			StringWriter strWriter = new StringWriter();

			//wrap the xml in <dump-method>
			xsl.transform(new StringReader("<dump-method service-class='"
					+ spec.getServiceClassAsString() + "'>"
					+ xml + "</dump-method>"), strWriter);
			String js = strWriter.toString();
			copy(js, out);
		} catch (Exception e) {
			log.warn("Error transforming", e);
			try {
				Servlet.setStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (IllegalStateException ee) {

			}
			response.setContentType(CONTENT_TYPE_XML);
			try {
				(new ClassTransformer(e)).to(out);
			} catch (TransformerError e1) {
				log.warn("Error dumping error", e1);
			}
			out.write("Error transforming, see log.".getBytes());

		}
	}

	@Override
	public void dumpError(HttpServletResponse response, String err,
			OutputStream out, int code) throws IOException {
		// A status that is already set is only logged. The error body is still written below.
		try {
			Servlet.setStatus(response, code);
		} catch (IllegalStateException e) {
			log.warn("Code already set!");

		}
		try {
			URL res = ResourceManager.getResource(resourceName);
			XSL xsl = new XSL(res);

			response.setContentType(contentType);

			xsl.supressXMLHeader();
			// Taken from the request bound to the current handler thread. Like the message, it is
			// escaped because both are placed into XML.
			String url = RequestHandlerThread.getRequest().getRequestURL() + "";
			xsl.transform(new StringReader("<error url=\"" + escapeXml(url) + "\">"
					+ escapeXml(err) + "</error>"), out);
			out.flush();
		} catch (Exception e) {
			log.warn("Error transforming", e);
			response.setContentType(CONTENT_TYPE_XML);
			try {
				(new ClassTransformer(e)).to(out);
			} catch (TransformerError e1) {
				log.warn("Error dumping error", e1);
			}
			out.write("Error transforming, see log.\n".getBytes());
		}
	}

	@Override
	public void dumpType(ClassSpecification spec, HttpServletResponse response,
			OutputStream out) throws IOException {
		URL res;
		try {
			res = ResourceManager.getResource(resourceName);
			XSL txsl = XSL.getXSL(res);
			response.setContentType(contentType);
			txsl.supressXMLHeader();
			String xml = "<type class=\""
					+ spec.getDeclaringClass().getName() + "\">\n"
					+ ((new ClassTransformer(spec)).toString(true)) + "</type>";
			log.info("Input type xml to: " + resourceName + "\n" + xml);
			StringReader xmlIn = new StringReader(xml);
			txsl.transform(xmlIn, out);
		} catch (Exception e) {
			// Any failure, including a missing resource, is reported through dumpError with status
			// 500.
			dumpError(response, "Error transforming from: " + resourceName, out,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

}
