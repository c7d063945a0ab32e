/*
 * Binds services to PHP: file names ending in .php, matched case-sensitively, are served through a
 * fixed XSL stylesheet as application/x-httpd-php.
 */
package ca.pelvirex.service.http.php;

import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.service.http.TransformingLanguageBinding;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PHPServiceLanguageBinding extends TransformingLanguageBinding {

	public PHPServiceLanguageBinding() {
		super("var/service/php.xsl", "application/x-httpd-php");
	}

	private static final Logger log = Logger.getLogger(PHPServiceLanguageBinding.class);

	@Override	
	public boolean accepts(String filename) {
		return filename.endsWith(".php");
	}

	@Override
	public void dumpService(ServiceSpecification spec,
			HttpServletResponse response, OutputStream out) {
		// Always throws NotImplementedException here, whatever specification, response or stream
		// is passed.
		throw new NotImplementedException();
	}


}
