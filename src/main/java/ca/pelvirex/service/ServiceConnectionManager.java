package ca.pelvirex.service;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.repository.NoSuchObjectException;

import java.net.URL;

/**
 * Finds the connection method for a URL among the registered ones.
 */
public class ServiceConnectionManager {

	/** The first registered connection method whose (URL) constructor takes url. */
	public static ServiceConnectionMethod createConnectionFor(URL url) throws NoSuchObjectException, InstantiationException {
		for (Class<ServiceConnectionMethod> c : ResourceValue.loadRegisteredClasses(ServiceConnectionMethod.class)) {
			try {
				return ReflectionCache.getCache(c).construct(new Class<?>[] {URL.class}, new Object[] {url});
			} catch (InstantiationException e) {
				// not for this url
			}
		}
		throw new NoSuchObjectException("No connection method for: " + url);
	}
}
