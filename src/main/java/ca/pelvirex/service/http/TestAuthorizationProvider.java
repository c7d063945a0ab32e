/*
 * Answers every HTTP authorization challenge, for a server or a proxy alike, with the same fixed
 * username and password pair, logging each request at info and warn level.
 */
package ca.pelvirex.service.http;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class TestAuthorizationProvider implements AuthorizationPrompter {


	private static final Logger log = Logger
			.getLogger(TestAuthorizationProvider.class);

	@Override
	public NVPair getUsernamePassword(AuthorizationInfo challenge,
			boolean forProxy) {
		log.info("Auth requested, delivering admin credentials.");
		log.warn("This better not be in use in production code!");
		return new NVPair("admin", "admin");
	}

}
