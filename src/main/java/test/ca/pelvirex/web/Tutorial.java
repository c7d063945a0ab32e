/*
 * A command-line client for a remote service host that picks an action from its first argument.
 * connect lists remote service classes in sorted order. exec calls TutorialService through an HTTP
 * services connection and prints three people listings. http posts a direct deletePerson request
 * with basic authorization and prints the raw response. Optional arguments two to five override
 * the user, password, host and port defaults in that order.
 */
package test.ca.pelvirex.web;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.RemoteServices;
import ca.pelvirex.service.http.HttpRemoteServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import test.ca.pelvirex.service.Person;
import test.ca.pelvirex.service.TutorialService;

/**
 * Demonstrates common features of Services
 * 
 */
public class Tutorial {
	/**
	 * Credentials and address used by every action; main replaces them positionally before
	 * dispatching.
	 */
	private static String user = "admin";
	private static String pass = "changeme";
	private static String host = "localhost";
	private static int port = 8080;
	
	public static void main(String[] args) {
		// doHelp exits with status -1, so later code can rely on args[0] existing.
		if (args.length == 0) {
			doHelp();
		}
		
		if (args.length > 1) {
			user = args[1];
		}
		
		if (args.length > 2) {
			pass = args[2];
		}
		
		if (args.length > 3) {
			host = args[3];
		}
		
		if (args.length > 4) {
			// Parsed outside the try, so a non-numeric port throws NumberFormatException straight
			// out of main.
			port = Integer.parseInt(args[4]);
		}

		try
		{
			String param = args[0];
			
			if (param.equals("connect")) {
				doConnect();
			}
			else if (param.equals("exec")) {
				doExec();
			}
			else if (param.equals("http")) {
				doHTTPExec();
			}
			else {
				doHelp();
			}
			
			// Only reached on success; a failure is reported below and main simply returns.
			System.exit(0);
		}
		catch (Throwable t) {
			System.err.println("An error occured within: " + args[0]);
			t.printStackTrace();
		}
	}

	private static void doHelp() {
		System.out.println("Usage: \njava " + Tutorial.class.getName() + " <connect|exec|http> [user] [pass] [host] [port]");
		System.exit(-1);
	}

	/**
	 * Query the server and see what services are available.
	 */
	private static void doConnect() {
		RemoteServices rsvcs = new HttpRemoteServices(user, pass, host, port);
		List<ServiceSpecification> specs = rsvcs.listServices();
		// Sorts the names and drops duplicates before printing.
		Set<String> ordered = new TreeSet<String>();
		
		for (ServiceSpecification spec : specs) {
			ordered.add(spec.getServiceClassAsString());
		}
		
		System.out.println("Remote services:");
		for (String cname : ordered) {
			System.out.println("\t" + cname);
		}
	}
	
	private static void doExec() {
		RemoteServices rsvcs = new HttpRemoteServices(user, pass, host, port);
		// The service is released in the finally block whatever the listing calls throw.
		TutorialService svc = rsvcs.takeService(TutorialService.class);
		try {
			System.out.println("All people:");
			List<Person> people = svc.getPeople();
			for (Person p : people) {
				System.out.println("\t" + p);
			}
			
			System.out.println("People in Heresville:");
			people = svc.getPeopleInCity("Heresville");
			for (Person p : people) {
				System.out.println("\t" + p);
			}

			System.out.println("People in 180cm or over:");
			people = svc.getPeopleOfHeight(180);
			for (Person p : people) {
				System.out.println("\t" + p);
			}
		} finally {
			LocalServices.returnAService(svc);
		}
	}
	
	private static void doHTTPExec() 
		throws 
			IOException, 
			ModuleException 
	{
		String serviceClassName = "test.ca.pelvirex.service.TutorialSecureService";
		String methodSig = "deletePerson(String,String)";
		String firstName = "John";
		String lastName  = "Smith";
		
		// Form fields: exec names the method signature to run, and the other two supply the first
		// and last name values.
		NVPair[] params = new NVPair[] {
			new NVPair("exec", methodSig),
			new NVPair("firstName", firstName),
			new NVPair("lastName", lastName)
		};

		HTTPConnection conn = new HTTPConnection(host, port);
		conn.addBasicAuthorization("", user, pass);
		NVPair[] headers = new NVPair[] {
			new NVPair("User-Agent", Tutorial.class.getName())
		};
		// Posts to /svc/ followed by the service class name, with the User-Agent header set to
		// this class's name.
		HTTPResponse response = conn.Post("/svc/" + serviceClassName, params, headers);
		System.out.println("Finished with result code: " + response.getStatusCode() + " response:");
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getInputStream()));
		// Echoes the response body line by line until the stream ends.
		for (String read = in.readLine(); read != null; read = in.readLine()) {
			System.out.println(read);
		}
	}
}
