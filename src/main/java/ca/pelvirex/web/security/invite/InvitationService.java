/*
 * Defines the published contract for inviting users by email and for the invitee's later
 * registration. invite or adminInvite sends the invitation, and reinvite resends the link to an
 * unconfirmed invitee. The anonymous pair assertInvited and addInvitedUser check and complete the
 * join from that link. Permission annotations gate the calls: inviter for invite and reinvite,
 * admin for adminInvite, and anonymous access for the registration pair.
 */
package ca.pelvirex.web.security.invite;

import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.security.AlreadyExistsException;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.TerseWebException;
import ca.pelvirex.web.path.captcha.InvalidCaptchaException;

import java.net.MalformedURLException;
import java.util.List;

import javax.mail.MessagingException;

@Publish
public interface InvitationService extends Service {
	/**
	 * Defaults to true; the separate invitationsEnabled entry in InvitationModule defaults to
	 * false.
	 */
	public static final BooleanConfigurationEntry CFG_INVITATION_ENABLED = new BooleanConfigurationEntry("invitationEnabled", true, "Is invitation possible?  If not, invitations will not be offered and denied.");
	
	
	/**
	 * Unlike the invite calls, this declares no permission annotation.
	 */
	public List<User> getOutstandingInvitees();


	@Permission.RequiresPermission("inviter")
	public User invite(String email, String captcha, String joinRedirect) throws NoRemainingInvitationsException, MessagingException, MalformedURLException, InvalidCaptchaException, AlreadyInvitedException, AlreadyExistsException, Exception;


	@Permission.RequiresPermission("admin")
	public User adminInvite(String userName, String email, String joinRedirect) throws NoRemainingInvitationsException, MessagingException, MalformedURLException, InvalidCaptchaException, AlreadyInvitedException, AlreadyExistsException, Exception;

	@Permission.RequiresPermission("inviter")
	public User reinvite(String email) throws NoSuchObjectException, AlreadyJoinedException, Exception;


	@Permission.AnonymousAccess
	public void assertInvited(String email) throws NotInvitedException,
			AlreadyJoinedException, RedirectException;


	@Permission.AnonymousAccess
	public User addInvitedUser(String name, String pass, String passVerify, String email,
			String captcha, String confirm, String redir) throws TerseWebException,
			RedirectException, MalformedURLException, MessagingException, InvalidCaptchaException;


	public boolean isInvitationEnabled();
}
