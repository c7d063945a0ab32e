/*
 * Binds an uploaded File, placed in the parameter map as a request parser would place it, to a
 * service method's argument. An InputStream parameter is expected to get a stream over the file's
 * content, and a File parameter the File itself.
 */
package ca.pelvirex.java.spec.argument;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.repository.RepositoryService;
import ca.pelvirex.web.menu.MenuService;

/** Uploaded files (File values among the request's, as QueryParamsParser gives them) bound to arguments. */
public class UploadBindingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Object[] bind(Class<?> service, String method, Class<?> type, String name, Object value) throws Exception {
		MethodSpecification m = new MethodSpecification(service.getMethod(method, type));
		final Map<String, Object> values = new HashMap<String, Object>();
		values.put(name, value);
		// The anonymous parser does not read its source; it copies the prepared values into the
		// parameter map, so parse works from the map without a request.
		ArgumentContext ctx = new ArgumentContextParserImpl(Map.class) {
			@Override
			protected void populateParameterMap(ArgumentSpecification spec, Object source, Map<String, Object> params) {
				params.putAll(values);
			}
		}.parse(m, values);
		return m.getArgumentValues(ctx);
	}

	@Test
	public void anUploadFillsAStreamOrAFile() throws Exception {
		File f = tmp.newFile("menu.xml");
		Files.write(f.toPath(), "<menu/>".getBytes());
		// try-with-resources closes the stream that binding opened on the file.
		try (InputStream in = (InputStream) bind(MenuService.class, "loadMenu", InputStream.class, "is", f)[0]) {
			assertEquals("<menu/>", new String(in.readAllBytes()));
		}
		// RepositoryService.importFrom takes a File named input, so the same upload is passed
		// through unchanged.
		assertEquals(f, bind(RepositoryService.class, "importFrom", File.class, "input", f)[0]);
	}
}
