/*
 * Implements the invitation flow. invite checks captcha, permission and remaining count, runs
 * adminInvite with admin rights through InvitationEscalator, and then charges the inviter's
 * InvitationModule. adminInvite creates the unconfirmed user, stores a join link carrying the
 * email and a confirmation code, and queues a templated mail built from InviteEmailInfo. The
 * registration side confirms that code, renames the user, sets its password, logs it in and ends
 * with a redirect. Every public operation other than invite and isInvitationEnabled first asserts
 * that invitation is enabled, and services taken from LocalServices are returned in finally
 * blocks.
 */
package ca.pelvirex.web.security.invite;

import ca.pelvirex.security.AlreadyExistsException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.TerseWebException;
import ca.pelvirex.web.mail.TemplatedEMail;
import ca.pelvirex.web.path.captcha.CaptchaPathHandler;
import ca.pelvirex.web.path.captcha.InvalidCaptchaException;
import ca.pelvirex.web.security.SecurityWebService;
import ca.pelvirex.web.security.SecurityWebServiceImpl;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

public class InvitationServiceImpl implements InvitationService {

	/**
	 * Data handed to the "invite" TemplatedEMail: the absolute join link, its host and the
	 * inviter.
	 */
	public class InviteEmailInfo {
		final String url;
		/**
		 * Defaults to whoever is current when the object is built; the second constructor
		 * overrides it.
		 */
		User inviter = Security.currentUser();
		final String host;
		
		public InviteEmailInfo(String url) throws MalformedURLException {
			this.url = url;
			// An unparsable link throws MalformedURLException before any mail is built.
			this.host = new URL(url).getHost();
		}

		public InviteEmailInfo(String url, User inviter) throws MalformedURLException {
			this.url = url;
			this.host = new URL(url).getHost();
			this.inviter = inviter;
		}
	}

	public InvitationServiceImpl() {
	}



	/*************************************************
	 * Invitation functions
	 ************************************************/
	
	@Override
	public User invite(String email, String captcha, String joinRedirect) throws Exception {
		// The captcha is checked before anything else, so a bad captcha uses up no invitation.
		CaptchaPathHandler.assertValid(captcha);
		
		User u = Security.currentUser();
		InvitationModule im = (InvitationModule)u.getModuleByClass(InvitationModule.class);
		
		// The inviter permission is also asserted here, against SecurityWebService.
		u.assertPermission(SecurityWebService.class, "inviter");
		
		// Only exactly 0 stops the call; -1 means unlimited and passes.
		if (im.getRemainingInvitations() == 0) throw new NoRemainingInvitationsException();
		
		InvitationEscalator runner = new InvitationEscalator(email, joinRedirect);
		
		// adminInvite requires admin permission, so it runs escalated; inside it, the new user's
		// inviter still comes from the request user.
		Security.runAsAdmin(runner);
		
		// Failures from adminInvite are rethrown unchanged, and the inviter's count is then not
		// charged.
		if (runner.error != null) throw runner.error;
		im.onInvite(runner.user);
		// Persists any decremented count and the new lastInvitationDate.
		im.store();
		return runner.user;
	}


	@Override
	public User adminInvite(String userName, String email, String joinRedirect) throws NoRemainingInvitationsException, MessagingException, MalformedURLException, InvalidCaptchaException, AlreadyInvitedException, AlreadyExistsException, Exception {
		assertInvitationEnabled();
		// A null name falls back to the email, so the invitee is named by its address until
		// addInvitedUser renames it.
		if (userName == null) userName = email;
		User newU = Security.getUser(userName);
		
		// An existing name and an existing email are both refused before any user is created.
		if (newU != null) throw new AlreadyJoinedException("There is already a user named: " + userName + ".");

		newU = Security.getUserByEmail(email);
		if (newU != null) throw new AlreadyJoinedException(email + " has already joined.");

		newU = Security.createUser(userName, email);
		newU.setEmail(email);

		InvitationModule newIM = (InvitationModule)newU.getModuleByClass(InvitationModule.class);
		
		// invite runs this escalated as admin: the inviter is the user of the request.
		newIM.setInvited(RequestHandlerThread.getUser());
		
		URL reqURL = new URL(RequestHandlerThread.getURLString());

		UserManagementModule umm = newU.getManagementModule();
		// This code goes into the link and is checked again by assertConfirmationCode in
		// addInvitedUser.
		String confirmCode = umm.generateConfirmationCode();


		// The email is URL-encoded as UTF-8; the confirmation code is appended as it is.
		String relStr = "/security/register/?op=inviteJoin&email=" + URLEncoder.encode(email, "UTF-8") + "&confirm=" + confirmCode;

		if (joinRedirect != null) {
			// Ampersands in the redirect are written as "amp;"
			joinRedirect = joinRedirect.replace("&", "amp;");

			relStr += "&redir=" + joinRedirect;
		}

		// The relative form is stored so that reinvite can rebuild the link against whatever
		// request it runs in.
		newIM.setInviteURI(relStr);
		// Resolving an absolute path against the request URL keeps that request's scheme, host and
		// port and replaces its path and query.
		String url = new URL(reqURL, relStr).toString();

		try {
			InviteEmailInfo info = new InviteEmailInfo(url, newIM.getInviter());
			TemplatedEMail mail = new TemplatedEMail(info, "invite");

			mail.addRecipient(email);
			// Mail is queued before anything is stored; a failure in queueing or storing removes
			// both the user and its module, then rethrows.
			mail.queue();

			newU.store();
			newIM.store();
		}catch(Exception e) {
			newU.remove();
			newIM.remove();
			throw e;
		}

		return newU;
	}


	@Override
	public User reinvite(String email) throws Exception {
		assertInvitationEnabled();
		User newU = Security.getUserByEmail(email);

		// A confirmed invitee has already joined, so no new mail is sent.
		if (newU.getManagementModule().isConfirmed()) 
			throw new AlreadyJoinedException(email + " has already joined.");
		

		InvitationModule m = (InvitationModule)newU.getModuleByClass(InvitationModule.class);
		String inviteURI = m.getInviteURI();
		// With no stored link, a fresh confirmation code is made, and storing the user keeps the
		// code that the new link carries.
		if (inviteURI == null) {
			String confirmCode = newU.getManagementModule().generateConfirmationCode();
			inviteURI = "/security/register/?op=inviteJoin&email=" + URLEncoder.encode(email, "UTF-8") + "&confirm=" + confirmCode;
			newU.store();
		}
		
		User inviter = m.getInviter();

		// Without a recorded inviter, the mail names the caller as inviter.
		if (inviter == null) inviter = Security.currentUser();
		
		URL reqURL = new URL(RequestHandlerThread.getURLString());
		String url = new URL(reqURL, inviteURI).toString();

		try {
			InviteEmailInfo info = new InviteEmailInfo(url, inviter);
			TemplatedEMail mail = new TemplatedEMail(info, "invite");

			mail.addRecipient(email);
			mail.queue();

		}catch(Exception e) {
			// A mail failure removes the invitee user before rethrowing.
			newU.remove();
			throw e;
		}

		return newU;
	}



	/*************************************************
	 * Registration check functions
	 ************************************************/
	@Override
	public void assertInvited(String email) throws NotInvitedException, AlreadyJoinedException, RedirectException {
		assertInvitationEnabled();
		
		// A logged-in caller is logged out and sent back to the same URL, so the check reruns as
		// the default user.
		if (!Security.isDefaultUser()) {
			RequestHandlerThread.logout();
			throw new RedirectException(RequestHandlerThread.getURLString());
		}
		
		User u = Security.getUserByEmail(email);
		// The method returns normally only for a known email whose user is not yet confirmed.
		if (u == null) throw new NotInvitedException(email+ " was not invited.");

		UserManagementModule umm = u.getManagementModule();

		if (umm.isConfirmed()) {
			throw new AlreadyJoinedException(email + " has already joined");
		}

	}
	
	
	@Override
	public User addInvitedUser(String name, String pass, String passVerify, String email, String captcha, String confirm, String redir)
			throws TerseWebException, RedirectException, MalformedURLException,
			MessagingException, InvalidCaptchaException {
		assertInvitationEnabled();
		// A mismatched password pair fails before the captcha or the email is looked at.
		if (!pass.equals(passVerify)) throw new TerseWebException("password and verification don't match");

		CaptchaPathHandler.assertValid(captcha);

		// A blank or @-less email, and below a taken name, is reported through the session message
		// and a null return rather than an exception.
		if (email == null || email.trim().length() == 0 || !email.contains("@")) {
			RequestHandlerThread.setSessionMessage("Invalid email: " + email);
			return null;
		}

		User u = Security.getUserByEmail(email);
		if (u == null) throw new NotInvitedException("The user with email: " + email + " was not invited");

		// check if the requested user (by name) already exists.
		User existing = Security.getUser(name);
		if (existing!=null) {
			RequestHandlerThread.setSessionMessage("Name taken, please try another.");
			return null;
		}


		SecurityWebServiceImpl svc = (SecurityWebServiceImpl)LocalServices.takeAService(SecurityWebService.class);
		try {
			
			UserManagementModule umm = u.getManagementModule();
			// The code must match the one from the invite link before the user is changed.
			umm.assertConfirmationCode(confirm);

			u.setName(name);

			((UserImpl)u).setPassword(pass);

			// handle UI registration
			svc.populateModules(u, RequestHandlerThread.getParams());

			// init and store run after the modules are filled from the request parameters, so
			// those values are persisted too.
			u.init();
			u.store();

			try {
				// Logs in with the plain password just set; any failure here is wrapped as
				// unchecked.
				svc.login(u.getName(), pass, false);
			} catch (Exception e) {
				throw new RuntimeException("Unexpected error", e);
			}
		}finally {
			LocalServices.returnAService(svc);
		}
		
		// The redirect was escaped when it was written into the link, so it is unescaped before
		// the check.
		if (redir != null) redir = SecurityWebServiceImpl.unescapeRedir(redir);
		// A successful call always ends in a RedirectException, to redir when it points to this
		// host and otherwise to the index page; no user is returned.
		if (redir != null && isLocalRedirect(redir)) throw new RedirectException(redir);

		throw new RedirectException("/index.page");
	}

	/**
	 * Resolves redir against the request URL, so relative paths count as local. Only http or https
	 * targets whose host matches the request host, ignoring case, pass; the port is not compared,
	 * and input that can't be parsed is not local.
	 */
	private static boolean isLocalRedirect(String redir) {
		try {
			URL base = new URL(RequestHandlerThread.getURLString());
			URL target = new URL(base, redir);
			String protocol = target.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return false;
			return target.getHost().equalsIgnoreCase(base.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	@Override
	public List<User> getOutstandingInvitees() {
		assertInvitationEnabled();
		SecurityWebServiceImpl svc = (SecurityWebServiceImpl)LocalServices.takeAService(SecurityWebService.class);
		try {
			List<User> outstanding = new ArrayList<User>();
			// Outstanding means the user was invited (every user stores an InvitationModule, see
			// populateModules) and is not confirmed.
			for (User u : svc.getUsers()) {
				UserManagementModule umm = u.getManagementModule();
				if (u.hasModuleByClass(InvitationModule.class) &&
					((InvitationModule)u.getModuleByClass(InvitationModule.class)).wasInvited() &&
					!umm.isConfirmed()) outstanding.add(u);
			}
			return outstanding;
		}finally {
			LocalServices.returnAService(svc);
		}
	}


	@Override
	public boolean isInvitationEnabled() {
		// Reads CFG_INVITATION_ENABLED, not the invitationsEnabled entry in InvitationModule.
		return CFG_INVITATION_ENABLED.getBooleanValue();
	}
	
	private final void assertInvitationEnabled() throws InvitationDisabledException {
		// Unchecked, so callers need not declare it.
		if (!isInvitationEnabled()) throw new InvitationDisabledException();
	}
}
