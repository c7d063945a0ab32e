/*
 * Calls adminInvite on a pooled InvitationService inside run. A caller can hand this object to
 * Security.runAsAdmin and then read the created user, or the caught exception, from the public
 * fields.
 */
package ca.pelvirex.web.security.invite;

import ca.pelvirex.security.user.User;
import ca.pelvirex.service.LocalServices;

public class InvitationEscalator implements Runnable {
	private final String email;
	private final String redir;
	public User user;
	public Exception error;
	
	public InvitationEscalator(String email, String joinRedirect) {
		this.email = email;
		this.redir = joinRedirect;
	}
	
	public void run() {
		InvitationService svc = LocalServices.takeAService(InvitationService.class);
		try {
			user = svc.adminInvite(email, email, redir);
		}catch(Exception e) {
			error = e;
			return;
		}finally {
			LocalServices.returnAService(svc);
		}
	}
}
