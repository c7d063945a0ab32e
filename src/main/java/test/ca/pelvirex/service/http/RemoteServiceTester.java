/*
 * A manual harness that starts two HTTP service providers on local ports 1411 and 1412, waits five
 * seconds after each start, then connects to the first one and times calls to TestService.echo.
 * The optional --stress argument chooses between a single timed call and a loop of that many calls
 * with a throughput figure. A TestListener subscribed on the connection prints every event it
 * receives. Any Throwable along the way is printed and exits with status -1, while success exits
 * with 0.
 */
package test.ca.pelvirex.service.http;

import HTTPClient.ModuleException;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.service.RemoteServices;
import ca.pelvirex.service.ServiceConnectionManager;
import ca.pelvirex.service.ServiceConnectionMethod;
import ca.pelvirex.service.http.HTTPServiceProvider;

import java.io.IOException;
import java.net.URL;

import test.ca.pelvirex.service.TestService;

public class RemoteServiceTester {
	
	/**
	 * Held statically so main can declare the argument first and read it later against the parsed
	 * context.
	 */
	private static IntegerArgument burnArg;
	private static URL remoteURL;
	private static URL localURL;
	
	public static class TestListener implements Listener {

		public boolean onEvent(Object notifier, Event event) 
		{
			System.out.println("Got: " + event + " from: " + notifier);
			return true;
		}
		
	}
	
	public static void main(String[] args) 
	{
		LogManager.loadLogging();
		
		ArgumentSpecification spec = new ArgumentSpecification("RemoteService", "Remote service invoker");
		try {
			burnArg = (IntegerArgument) spec.specArg("--stress", "stress test this many times and spew stats",
					Integer.class);
			burnArg.setIsOptional();
			spec.addHelpArg();
			
			remoteURL = new URL("http://localhost:1411/svc/");
			
			HTTPServiceProvider svc;
			svc = new HTTPServiceProvider();
			// The provider is started through the static start method, with a name and the port
			// taken from the URL, 1411 here.
			HTTPServiceProvider.start("remoteService", remoteURL.getPort());
			
			// Five-second pause, 5000 ms, before the next provider is started.
			Thread.sleep(1000 * 5);
			
			localURL = new URL("http://localhost:1412/svc/");
			
			svc = new HTTPServiceProvider();
			HTTPServiceProvider.start("localService", localURL.getPort()); 
			
			Thread.sleep(1000 * 5);
			
			ArgumentContext ctx = spec.createArgumentContext(args);
			// Defaults to 0 when --stress is absent, and any value of 0 or below runs a single
			// call.
			int repeats = burnArg.getIntValue(ctx, 0);
			RemoteServices services = getServices(remoteURL);
			
			if (repeats <= 0)
			    runOnce(services);
			else runMany(services, repeats);
			
			System.exit(0);
		} catch (Throwable e) {
		    e.printStackTrace();
			System.exit(-1);
		}
	}
	
	private static RemoteServices getServices(URL url) 
		throws 
			NoSuchObjectException, 
			InstantiationException, 
			IOException 
	{
		ServiceConnectionMethod conn = ServiceConnectionManager.createConnectionFor(url);
		RemoteServices services = new RemoteServices(conn);
		services.subscribeToEvents(new TestListener());
		
		return services;
	}

	private static void runOnce(RemoteServices services) 
		throws 
			IOException, 
			ModuleException, 
			NoSuchObjectException, 
			InstantiationException 
	{
		// The timed span covers taking the service as well as the echo call.
		long start = System.currentTimeMillis();
		TestService service = services.takeService(TestService.class);
		System.out.println(service.echo("it works", 4));
		long end = System.currentTimeMillis();
		
		System.out.println();
		System.out.println("Total runtime: " + (end - start) + " ms");
		System.out.println();
		System.out.println("Don't forget to consider console output, debugging and other execution thruput reducers.");
	}

	private static void runMany(RemoteServices services, int repeats) 
		throws 
			IOException, 
			ModuleException, 
			NoSuchObjectException, 
			InstantiationException 
	{
		long start = System.currentTimeMillis();
		TestService service = services.takeService(TestService.class);
		for (int i = 0; i < repeats; i++)
		    service.echo("it works", 4);
		
		long end = System.currentTimeMillis();
		System.out.println();
		System.out.println("Invocations: " + repeats);
		System.out.println("Total runtime: " + (end - start) + " ms");
		
		// Calls are divided by elapsed seconds: 1000 calls over 2000 ms gives 1000 / 2.0 = 500 per
		// second. An elapsed time of 0 ms makes the double division yield Infinity.
		double thruPut = ((double)repeats) / (((double)(end-start)) / 1000.0 );
		System.out.println("Thruput: " + thruPut + " invocations per second.");
		System.out.println();
		System.out.println("Don't forget to consider console output, debugging and other execution thruput reducers.");
	}

}
