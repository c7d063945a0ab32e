/*
 * A command-line demo of the local services API that picks one action from its first argument. run
 * calls a TutorialService and prints three people listings. query prints the known service class
 * names in sorted order. queryFull prints every service specification as XML inside a services
 * element. secure repeats part of run inside a SecureThread bound to a newly created user. Each
 * service taken is handed back in a finally block, and main ends the JVM with status 0 after the
 * action, or with -1 through the usage path.
 */
package test.ca.pelvirex.service;

import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Services;
import ca.pelvirex.xml.io.ClassTransformer;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Demonstrates common features of Services
 * 
 */
public class Tutorial {
	public static void main(String[] args) {
		// doHelp exits the JVM, so args[0] below is only reached when at least one argument was
		// given.
		if (args.length == 0) {
			doHelp();
		}

		String param = args[0];

		if (param.equals("run")) {
			doRun();
		} else if (param.equals("query")) {
			doQuery();
		} else if (param.equals("queryFull")) {
			doQueryFull();
		} else if (param.equals("secure")) {
			doSecure();
		} else {
			doHelp();
		}

		System.exit(0);
	}

	private static void doHelp() {
		System.out.println("Usage: java " + Tutorial.class.getName() + " [run|query|queryFull|secure]");
		System.exit(-1);
	}

	/**
	 * Retrieve a service locally and call it.
	 */
	private static void doRun() {
		// The service is borrowed and must be handed back; the finally block below returns it even
		// if a listing call throws.
		TutorialService svc = Services.takeAService(TutorialService.class);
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

	private static void doQuery() {
		List<ServiceSpecification> specs = LocalServices.getInstance().listServices();
		Set<String> ordered = new TreeSet<String>(); // a simple way to order the output

		for (ServiceSpecification spec : specs) {
			// Duplicate class names across specifications collapse into one entry.
			ordered.add(spec.getServiceClassAsString());
		}

		System.out.println("Known services:");
		for (String cname : ordered) {
			System.out.println("\t" + cname);
		}
	}

	private static void doQueryFull() {
		List<ServiceSpecification> specs = LocalServices.getInstance().listServices();
		String svcStr = "Known services:\n";

		svcStr += "<services>\n";
		for (ServiceSpecification spec : specs) {
			// Each specification is rendered by ClassTransformer with the true flag and placed
			// after its own line break, between the opening and closing services tags.
			svcStr += "\n" + new ClassTransformer(spec).toString(true);
		}
		svcStr += "</services>";
		System.out.println(svcStr);
	}

	private static void doSecure() {
		User tutUser = Security.createUser("tutorial", null);
		new SecureThread(tutUser, new Runnable() {
			public void run() {
				System.out.println("All people:");
				TutorialSecureService svc = Services.takeAService(TutorialSecureService.class);
				try {
					List<Person> people = svc.getPeople();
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
		}).startAndWait();
	}
}
