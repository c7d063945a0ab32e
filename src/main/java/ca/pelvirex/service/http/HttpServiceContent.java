/*
 * Holds service data for XML mapping under a root named services: all service specifications, one
 * selected service and one method specification.
 */
package ca.pelvirex.service.http;

import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;

import java.util.List;

@MapTo.XMLMapTo("services")
public class HttpServiceContent {

	public List<ServiceSpecification> services;
	public ServiceSpecification selectedService;
	public MethodSpecification methodSpec;

}
