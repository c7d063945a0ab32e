/*
 * Holds a per-user invitation record: who invited this user and when, the invite link path, and
 * two counters in which -1 means unlimited. setInvited and setInviteURI are filled when an
 * invitation creates the user. onInvite runs on the inviter after each sent invitation, and
 * onInvitedJoin lowers the other counter. wasInvited tests only whether an inviter is set.
 */
package ca.pelvirex.web.security.invite;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.security.store.UserModuleImpl;
import ca.pelvirex.security.user.User;

import java.util.Date;

public class InvitationModule extends UserModuleImpl {
	private static final long serialVersionUID = 1L;
	public static final int INVITATIONS_UNLIMITED = -1;
	
	
	public static final BooleanConfigurationEntry 
		CFG_INVITATIONS_ENABLED = new BooleanConfigurationEntry(
		"invitationsEnabled", false, "Is it possible for users to invite other users? (requires org.pelvirex.web.security.SecurityWebService.inviter perm)");
	/**
	 * Read once when the class loads, so later changes to the entry don't reach the enabled field
	 * of new modules.
	 */
	public static final boolean invitationsEnabled = CFG_INVITATIONS_ENABLED.getBooleanValue();
	
	@JSQLFieldMapping.JSQLIgnore
	@XMLNodeType("attribute")
	public boolean enabled = invitationsEnabled;
	private User inviter;
	private int remainingInvitations = INVITATIONS_UNLIMITED;
	private int possibleInvitations = INVITATIONS_UNLIMITED;
	private Date lastInvitationDate;
	private Date invitationDate;
	
	@StringLength(256)
	private String inviteURI;
	
	protected InvitationModule(){}

	public User getInviter() {
		return inviter;
	}

	public int getRemainingInvitations() {
		return possibleInvitations;
	}

	public Date getInvitationDate() {
		return invitationDate;
	}
	
	public Date lastInvitationDate() {
		return lastInvitationDate;
	}

	
	public void onInvite(User user) {
		lastInvitationDate = new Date();
		// Unlimited (-1) stays as it is; otherwise one invitation is used, so 3 becomes 2.
		if (this.possibleInvitations != INVITATIONS_UNLIMITED) this.possibleInvitations--;
	}
	
	public void onInvitedJoin(User user) {
		// Never goes below zero, and -1 is left alone.
		if (remainingInvitations > 0) remainingInvitations--;
	}

	public boolean wasInvited() {
		return getInviter() != null;
	}
	
	public void setInvited(User inviter) {
		this.inviter = inviter;
		invitationDate = new Date();
	}

	public void setInviteURI(String relStr) {
		this.inviteURI = relStr;
	}

	public String getInviteURI() {
		return inviteURI;
	}
}
