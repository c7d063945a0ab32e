/*
 * Saves a user's address details. A transient user is stored first, then the management module is
 * marked confirmed and stored. Address, city and postal are copied from the given module into the
 * user's own AddressUserModule, which is stored, and finally the user is stored again.
 */
package doc.walkthru;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.web.RedirectException;

import java.net.MalformedURLException;

import javax.mail.MessagingException;

@Publish
public class CustomSecurityServiceImpl
    implements CustomSecurityService
{

    public CustomSecurityServiceImpl()
    {
    }

    /**
     * {@inheritDoc}
     * 
     * @see doc.walkthru.CustomSecurityService#update(ca.pelvirex.security.user.User,
     *      doc.walkthru.AddressUserModule)
     */
    @Override
    public void update(
        User user,
        AddressUserModule aum )
        throws MalformedURLException,
            MessagingException,
            RedirectException
    {
        if ( user.isTransient() )
        {
            user.store();
        }

        UserManagementModule umm = user.getManagementModule();
        umm.setConfirmed(true);
        umm.store();

        // get or create module
        AddressUserModule naum =
            (AddressUserModule)user.getModuleByClass( AddressUserModule.class );
        
        // Only these three fields are taken from the argument; the argument module itself is never
        // stored.
        naum.address = aum.address;
        naum.city = aum.city;
        naum.postal = aum.postal;
        naum.store();

        // store the updated user
        user.store();
    }

}
