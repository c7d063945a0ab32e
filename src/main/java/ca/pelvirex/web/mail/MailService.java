/*
 * Declares the published mail operations: support mail to a configured support address, mail to
 * the current user, captcha-guarded mail to a named user, and bug reports. The interface carries
 * the anonymous-access permission annotation, and so does the typed support method. In
 * MailServiceImpl, every support and bug operation ends in sendTypedSupportEmail, so the support
 * variants differ only in how sender and type are chosen.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.path.captcha.InvalidCaptchaException;

import javax.mail.MessagingException;

@Permission.AnonymousAccess
@Publish
public interface MailService extends Service {

	void sendSupportEmail(String subject, String details)
			throws MessagingException, Exception;

	void sendSupportEmail(String fromName, String fromEmail, String subject,
			String details) throws MessagingException, Exception;

	@Permission.AnonymousAccess
	void sendTypedSupportEmail(String fromName, String fromEmail, String type,
			String subject, String body) throws MessagingException, Exception;

	void sendEmail(String subject, String body) throws MessagingException;

	/**
	 * The captcha string is checked before anything is built; an unknown user name is rejected
	 * before the check.
	 */
	void sendEmailToUser(String userName, String subject, String body,
			String captcha) throws InvalidCaptchaException, MessagingException;

	void sendEmailToUser(User dest, String subject, String body, String captcha)
			throws InvalidCaptchaException, MessagingException;

	void reportBug(String msg, Throwable e) throws Exception;

}
