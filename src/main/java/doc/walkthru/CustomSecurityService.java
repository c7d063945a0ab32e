package doc.walkthru;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;

import java.net.MalformedURLException;

import javax.mail.MessagingException;

/**
 * <p>
 * Demonstrates the development of a SecurityService or more likely a
 * RegisterService using a derived UserModule
 * </p>
 */
@Publish
public interface CustomSecurityService
    extends Service
{

    public void update( User user, AddressUserModule aum )
        throws MalformedURLException,
            MessagingException,
            RedirectException;

}
