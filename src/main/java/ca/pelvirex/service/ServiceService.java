package ca.pelvirex.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.security.permission.Permission;

import java.util.List;

/**
 * Describes the services of this JVM to other ones (RemoteServices.listServices).
 */
@Publish
public interface ServiceService extends Service {

	@Permission.AnonymousAccess
	List<ServiceSpecification> listServices();
}
