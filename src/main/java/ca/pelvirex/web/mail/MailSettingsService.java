/*
 * Published contract for reading, testing and saving outbound and inbound mail settings; each test
 * method takes the settings object to try and returns a String result.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.mail.OutboundMailSettings;
import ca.pelvirex.service.Service;
import ca.pelvirex.work.mail.InboundMailSettings;

@Publish
public interface MailSettingsService extends Service {

	OutboundMailSettings getOutboundSettings();

	String testOutboundSettings(OutboundMailSettings mail);

	void saveOutboundSettings(OutboundMailSettings mail);

	InboundMailSettings getInboundSettings();

	String testInboundSettings(InboundMailSettings mail);

	void saveInboundSettings(InboundMailSettings mail);

}
