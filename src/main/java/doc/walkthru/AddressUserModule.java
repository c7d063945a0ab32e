/*
 * Adds address, city and postal fields to a user module; city and postal carry length limits set
 * by annotation.
 */
package doc.walkthru;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.security.store.UserModuleImpl;

/**
 * <p>AddressUserModule module for storing address info.</p>
 */
public class AddressUserModule
    extends UserModuleImpl
{
public String address;

@StringLength(64)
public String city;

@StringLength(10)
public String postal;

protected AddressUserModule()
{
}

}
