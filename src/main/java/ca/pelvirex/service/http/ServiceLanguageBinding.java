package ca.pelvirex.service.http;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.security.spec.SecureMethodSpecification;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Contract for the HTTP language bindings.  A compliant system should implement
 * this to generate support documents and interfaces for the available services.  For example,
 * an HTML/XSD/CSS binding would support browsing services through a regular web
 * browser.
 * 
 */
@Register
public interface ServiceLanguageBinding {
	public boolean accepts(String acceptHeader);
	public void dumpService(final ServiceSpecification spec, final HttpServletResponse res, final OutputStream out) throws IOException;
	public void dumpServiceMethod(final ServiceSpecification spec, final SecureMethodSpecification mSpec, final HttpServletResponse res, final OutputStream out) throws IOException;
	public void dumpError(final HttpServletResponse res, String message, OutputStream out, int code) throws IOException;
	public void dumpType(final ClassSpecification type, final HttpServletResponse res, final OutputStream out) throws IOException;
  public String getContentType();
}
