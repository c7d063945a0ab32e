/*
 * Builds an e-mail whose subject and HTML body come from an XSL stylesheet applied to a context
 * object with optional parameters. The constructor checks that the stylesheet resource exists,
 * renders both parts once, then drops the context.
 */
package ca.pelvirex.web.mail;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.mail.EMail;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.xml.xsl.XSLObjectProcessor;

import java.net.URL;
import java.util.Map;

public class TemplatedEMail extends EMail {

    private static final long serialVersionUID = 1L;
    private transient Object context;
    private final transient String template;
    private final transient Map<String, Object> params;

    public TemplatedEMail(Object context, String template) {
        this(context, template, null);
    }

    public TemplatedEMail(Object context, String template, Map<String, Object> params) {
        this.context = context;
        this.params = params;
        // For example, "welcome" becomes "var/templates/email/welcome.xsl".
        this.template = "var/templates/email/" + template + ".xsl";
        try {
            URL res = ResourceManager.getResource(this.template);
            if (res == null) {
                throw new NullPointerException("Could not find template: " + this.template + ".  Ensure "
                        + "it's available, and registration has been done.");
            }
        } catch (Exception ex) {
            // The missing-template NullPointerException is caught here too, so callers get a
            // RuntimeException with it as the cause.
            throw new RuntimeException("Error transforming from: " + this.template, ex);
        }
        compose();
    }

    private void compose() {
        if (context != null) {
            subject = new XSLObjectProcessor(context, template, "subject", params).toString();
            String body = new XSLObjectProcessor(context, template, "body", params).toString();
            super.setBody(body, MimeType.TEXT_HTML.toString());
            // Clearing the context makes any later compose call do nothing. A null context at
            // construction leaves the subject and body unset.
            context = null;
        }
    }
}
