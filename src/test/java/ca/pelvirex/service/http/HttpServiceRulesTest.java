/*
 * Starts one HTTPServiceProvider in the same JVM on a free loopback port for the whole class, then
 * drives its /svc endpoint with raw HTTP and with the remote client. Binder is the published
 * anonymous service; its methods cover argument binding, uploads, list results, declared
 * exceptions, void, file results and redirects. afterInitialized captures the Jetty server so that
 * stop can shut it down after all tests. The repository is pointed at the class folder before the
 * provider runs.
 */
package ca.pelvirex.service.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.Jobs;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.RemoteServices;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;

/**
 * The rules of /svc, against one in-process service provider: arguments bound from request
 * parameters, the result and exception XML, files as bytes, and the remote client's decoding.
 */
public class HttpServiceRulesTest {

	/**
	 * Bound either from XML or from form fields prefixed pet_. kind is required, so a blank kind
	 * fails the call.
	 */
	public static class Pet {
		public String name;
		@Required
		public String kind;
		public int age;
		public List<String> tags = new ArrayList<String>();
	}

	@Publish
	@Permission.AnonymousAccess
	public interface Binder extends Service {
		String describe(String name, int count, List<Integer> numbers, Pet pet);

		String read(File upload) throws IOException;

		File bytes(int n) throws IOException;

		List<Pet> pets(String name);

		void fail(String why) throws FileNotFoundException;

		void nothing();

		void load(String name) throws ClassNotFoundException;

		void away() throws RedirectException;
	}

	public static class BinderImpl implements Binder {
		public String describe(String name, int count, List<Integer> numbers, Pet pet) {
			// Joins the arguments with bars so one string shows each binding; a null pet prints as
			// null.
			return name + "|" + count + "|" + numbers + "|" + (pet == null ? null : pet.name + "/" + pet.kind + "/" + pet.age);
		}

		public String read(File upload) throws IOException {
			return new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8);
		}

		public File bytes(int n) throws IOException {
			// The file is removed when the JVM exits, not once it has been sent.
			File f = File.createTempFile("bytes", ".bin");
			f.deleteOnExit();
			Files.write(f.toPath(), data(n));
			return f;
		}

		public List<Pet> pets(String name) {
			Pet p = new Pet();
			p.name = name;
			p.tags.addAll(Arrays.asList("a", "b"));
			// The same Pet sits at both positions. The remote test still reads name and tags from
			// the second element.
			return new ArrayList<Pet>(Arrays.asList(p, p));
		}

		public void fail(String why) throws FileNotFoundException {
			throw new FileNotFoundException(why);
		}

		public void nothing() {
		}

		public void load(String name) throws ClassNotFoundException {
			// An unknown name throws ClassNotFoundException, which the HTTP test expects as 404,
			// like FileNotFoundException.
			Class.forName(name);
		}

		public void away() throws RedirectException {
			throw new RedirectException("/elsewhere");
		}
	}

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		Jobs.repositoryIn(tmp.getRoot());
		int port = Jobs.freePort();
		base = "http://127.0.0.1:" + port + "/svc/";
		// The anonymous subclass exists to take the protected server field once the server is up.
		HTTPServiceProvider provider = new HTTPServiceProvider("127.0.0.1", port) {
			@Override
			protected void afterInitialized() {
				HttpServiceRulesTest.server = server;
			}
		};
		// Passes the same port and bind address plus --quick. run must return 0 while the server
		// keeps serving for the tests that follow.
		assertEquals(0, provider.run(new String[] {"-p", "" + port, "-b", "127.0.0.1", "--quick"}));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static byte[] data(int n) {
		byte[] b = new byte[n];
		// Byte i holds i*7 cut to 8 bits, so the pattern repeats and shows errors of length or
		// order; for example, i=40 gives 280, stored as 24.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
		return b;
	}

	/** Status, then the body as text. */
	private static String[] call(String query) throws IOException {
		// The service is named by its full interface name in the path; the method comes in the
		// query's exec parameter.
		HttpURLConnection c = (HttpURLConnection) new URL(base + Binder.class.getName() + "?" + query).openConnection();
		return new String[] {"" + c.getResponseCode(), new String(body(c), StandardCharsets.UTF_8)};
	}

	private static byte[] body(HttpURLConnection c) throws IOException {
		// HttpURLConnection throws on getInputStream from status 400 up, so the error stream is
		// read instead.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in.readAllBytes();
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void argumentsAreBoundByNameTypeListAndFormFields() throws Exception {
		// The method is chosen by a signature with short type names, encoded because it contains
		// parentheses and commas.
		String sig = "&exec=" + enc("describe(String,int,List,Pet)");
		String xmlPet = "<pet><name>Rex</name><kind>dog</kind><age>3</age></pet>";
		// +Rex+ decodes to " Rex " yet arrives as Rex, so strings are trimmed. numbers_num gives
		// the list length, and numbers1 and numbers2 give its items. pet is XML, and pet_type
		// names its class.
		assertEquals("<result type=\"java.lang.String\">Rex|2|[4, 5]|Rex/dog/3</result>", call("name=+Rex+&count=2"
				+ "&numbers_num=2&numbers1=4&numbers2=5&pet=" + enc(xmlPet) + "&pet_type=" + enc(Pet.class.getName()) + sig)[1].trim());
		// missing arguments: a primitive is 0, anything else null; an object from its form fields
		assertEquals("null|0|null|Tom/cat/0", call("pet_name=Tom&pet_kind=cat" + sig)[1].replaceAll("<[^>]*>", "").trim());
		// kind is a single space, which counts as missing for the required field, so the call
		// fails with 500.
		String[] missing = call("pet_name=Tom&pet_kind=+" + sig);
		assertEquals("500", missing[0]);
		assertTrue(missing[1], missing[1].contains("No value given for required param"));
	}

	@Test
	public void anUploadIsBoundAsAFile() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + Binder.class.getName()).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			// exec travels as a form field, and the file part's name, upload, matches the
			// parameter of read(File).
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"exec\"\r\n\r\nread(File)\r\n"
					+ "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\nuploaded text\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		assertEquals("<result type=\"java.lang.String\">uploaded text</result>", new String(body(c), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void resultsAndExceptionsAreXMLAndFilesAreBytes() throws Exception {
		String[] pets = call("exec=pets(String)&name=Rex");
		assertEquals("200", pets[0]);
		// A list result is tagged with its runtime class, ArrayList here.
		assertTrue(pets[1], pets[1].startsWith("<result type=\"java.util.ArrayList\">") && pets[1].contains("<name>Rex</name>"));
		String[] failed = call("exec=fail(String)&why=gone");
		assertEquals("404", failed[0]);
		// A declared exception maps to 404, with its type and its message in CDATA; the message
		// starts after a newline.
		assertTrue(failed[1], failed[1].startsWith("<exception type=\"java.io.FileNotFoundException\"><message><![CDATA[\ngone"));
		assertEquals("404", call("exec=load(String)&name=no.Such")[0]);
		// The method can also follow the interface name after a dot in the path. A File result is
		// sent as raw bytes with its exact length.
		HttpURLConnection c = (HttpURLConnection) new URL(base + Binder.class.getName() + ".bytes(int)?n=600").openConnection();
		assertEquals("600", c.getHeaderField("Content-Length"));
		assertArrayEquals(data(600), body(c));
	}

	@Test
	public void theRemoteClientDecodesResultsExceptionsAndEvents() throws Exception {
		RemoteServices remote = new HttpRemoteServices(new URL(base));
		Binder binder = remote.takeService(Binder.class);
		List<Pet> pets = binder.pets("Rex");
		assertEquals(2, pets.size());
		assertEquals("Rex", pets.get(1).name);
		assertEquals(Arrays.asList("a", "b"), pets.get(1).tags);
		binder.nothing();
		Map<String, Object> args = new HashMap<String, Object>();
		// name is sent as null, while the List and Pet are left out and arrive as null.
		args.put("name", null);
		args.put("count", 1);
		assertEquals("null|1|null|null", new HttpServiceMethod(new URL(base)).remoteExec("describe(String,int,List,Pet)", Binder.class, args));
		try {
			binder.fail("gone");
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("gone", e.getMessage());
		}
		final BlockingQueue<Event> got = new ArrayBlockingQueue<Event>(10);
		// The listener is subscribed through the remote client, and an event notified on the
		// server's bus must reach it within 20 seconds.
		remote.subscribeToEvents((notifier, event) -> got.add(event));
		MessageBus.notify(new BinderImpl(), new Event("ping"));
		Event e = got.poll(20, TimeUnit.SECONDS);
		assertEquals("ping", e == null ? null : e.getMessage());
	}

	@Test
	public void anHttpsURLIsNotCalledOverPlainHTTP() throws Exception {
		// Same host and port with https, while the port only serves plain HTTP.
		Binder binder = new HttpRemoteServices(new URL(base.replace("http:", "https:"))).takeService(Binder.class);
		try {
			binder.nothing();
			fail();
		} catch (RuntimeException e) {
			// this client speaks no TLS, so it refuses
		}
	}

	@Test
	public void aRedirectLogsNoCookies() throws Exception {
		final StringBuilder logged = new StringBuilder();
		// The appender collects rendered messages from the handler's logger. It is never removed,
		// so it stays for the rest of this JVM.
		Logger.getLogger(HttpServiceRequestHandler.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.append(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		HttpURLConnection c = (HttpURLConnection) new URL(base + Binder.class.getName() + "?exec=away()").openConnection();
		// Redirects are not followed so the 3xx status and Location can be checked. Headers get
		// logged, but the cookie value must not appear.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", "JSESSIONID=s3cret");
		assertTrue(c.getResponseCode() / 100 == 3 && c.getHeaderField("Location").endsWith("/elsewhere"));
		assertTrue(logged.toString(), logged.indexOf("headers:") > -1 && logged.indexOf("s3cret") == -1);
	}

	@Test
	public void aClientWithoutUserAgentGetsTheSpecification() throws Exception {
		// A raw socket sends HTTP/1.0 with no headers, and so no User-Agent. The reply is read to
		// end of stream because the connection closes after it.
		try (Socket s = new Socket("127.0.0.1", new URL(base).getPort())) {
			s.getOutputStream().write(("GET /svc/" + Binder.class.getName() + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("<result type=\"ca.pelvirex.java.spec.ServiceSpecification\">"));
		}
	}
}
