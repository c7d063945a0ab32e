/*
 * Calls a service method over HTTP without a proxy. exec builds a multipart/form-data body in
 * memory, with the method signature first and then each argument, and posts it to /svc/ plus the
 * service class name. It returns the response text, including the error body for a status of 400
 * or more. argumentNames takes parameter names from the service interface when it loads, else the
 * parts are named arg0, arg1 and so on.
 */
package ca.pelvirex.service;

import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A small client for /svc: posts a method call as multipart form data, files as file parts, a list
 * as N_num and its items N1..Nk, and returns the response text. Arguments are named after the method's parameters when the service
 * interface is on the class path, else arg0, arg1 …
 */
public class SimpleServiceClient {
	private static final String BOUNDARY = "----SimpleServiceClientBoundary";
	private final URL base;

	public SimpleServiceClient(String baseURL) throws MalformedURLException {
		base = new URL(baseURL);
	}

	public Object exec(String serviceClassName, String methodSig, Object... args) {
		List<String> names = argumentNames(serviceClassName, methodSig);
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			part(body, "exec", null, methodSig.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < args.length; i++) {
				String name = i < names.size() ? names.get(i) : "arg" + i;
				// A list becomes a count part and numbered item parts: an argument ids = [7, 9]
				// sends ids_num "2", then ids1 "7", ids1_type, ids2 "9" and ids2_type.
				if (args[i] instanceof List) {
					List<?> items = (List<?>) args[i];
					part(body, name + "_num", null, ("" + items.size()).getBytes(StandardCharsets.UTF_8));
					for (int j = 0; j < items.size(); j++) {
						value(body, name + (j + 1), items.get(j));
					}
					continue;
				}
				value(body, name, args[i]);
			}
			// The closing boundary, marked by the trailing "--", ends the multipart body.
			body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
			HttpURLConnection c = (HttpURLConnection) new URL(base, "/svc/" + serviceClassName).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			try (OutputStream out = c.getOutputStream()) {
				body.writeTo(out);
			}
			// A status of 400 or more reads the error stream, so a failed call still returns its
			// body as text instead of throwing.
			return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Error calling " + serviceClassName + "." + methodSig + " at " + base, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> argumentNames(String serviceClassName, String methodSig) {
		try {
			ServiceSpecification spec = new ServiceSpecification((Class<? extends Service>) Class.forName(serviceClassName));
			// Strips everything from the first parenthesis, so "find(String)" becomes "find"; the
			// first method spec of that name is used, whatever its parameters.
			String name = methodSig.replaceAll("\\(.*", "").trim();
			for (MethodSpecification m : spec.getMethodSpecs()) {
				if (m.getName().equals(name)) return m.getArguments().stream().map(a -> a.getPrimaryName()).toList();
			}
		} catch (Exception e) {
			// named by position
		}
		return List.of();
	}

	/** The value as a file part or text, and its class as name_type. */
	private static void value(ByteArrayOutputStream body, String name, Object value) throws IOException {
		if (value instanceof File) {
			part(body, name, ((File) value).getName(), Files.readAllBytes(((File) value).toPath()));
		} else {
			part(body, name, null, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
		}
		// Each value is followed by a part naming its runtime class, e.g. count_type
		// "java.lang.Integer".
		part(body, name + "_type", null, value.getClass().getName().getBytes(StandardCharsets.UTF_8));
	}

	private static void part(ByteArrayOutputStream body, String name, String fileName, byte[] value) throws IOException {
		// A file part also carries a filename and the octet-stream type; other parts are plain
		// form fields.
		String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName != null ? "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n";
		body.write(head.getBytes(StandardCharsets.UTF_8));
		body.write(value);
		body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
	}
}
