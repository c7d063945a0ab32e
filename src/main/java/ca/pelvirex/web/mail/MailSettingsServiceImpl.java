/*
 * Delegates all work to the settings objects: the getters return newly constructed instances, and
 * both test and save call set() on the object passed in, so a test also applies the submitted
 * settings.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.mail.OutboundMailSettings;
import ca.pelvirex.work.mail.InboundMailSettings;

@Publish
public class MailSettingsServiceImpl implements MailSettingsService {

	@Override
	public OutboundMailSettings getOutboundSettings() {
		return new OutboundMailSettings();
	}

	@Override
	public String testOutboundSettings(OutboundMailSettings mail) {
		// set() runs first so that test() works with the submitted values.
		mail.set();
		return mail.test();
	}

	@Override
	public void saveOutboundSettings(OutboundMailSettings mail) {
		mail.set();
	}

	@Override
	public InboundMailSettings getInboundSettings() {
		return new InboundMailSettings();
	}

	@Override
	public String testInboundSettings(InboundMailSettings mail) {
		mail.set();
		return mail.test();
	}

	@Override
	public void saveInboundSettings(InboundMailSettings mail) {
		mail.set();
	}

}
