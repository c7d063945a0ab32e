/*
 * Service contract for the identity check endpoint; the type and its single method both allow
 * anonymous access.
 */
package ca.pelvirex.web.security.idcheck;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.stream.ResultWriter;

@Publish
@Permission.AnonymousAccess
public interface IdCheckService extends Service {

	@Permission.AnonymousAccess
	ResultWriter idCheck() throws RedirectException;

}
