package ca.pelvirex.service;

import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;

import java.util.List;

/**
 * Hands out service instances and takes them back; describes the services known.
 */
public abstract class Services {

	/** The local services. */
	public static Services getInstance() {
		return LocalServices.getInstance();
	}

	public static <T extends Service> T takeAService(Class<T> iface) {
		return getInstance().takeService(iface);
	}

	/** Gives back what takeAService handed out; anything else is ignored. */
	public static void returnAService(Service svc) {
		getInstance().returnService(svc);
	}

	public abstract <T extends Service> T takeService(Class<T> iface);

	public abstract void returnService(Service svc);

	public abstract List<ServiceSpecification> listServices();

	public List<ServiceSpecification> getServiceSpecifications() {
		return listServices();
	}

	public abstract ServiceSpecification getServiceSpecification(Class<?> cls) throws SpecificationException;
}
