/*
 * Declares the published performer operations. Listing performers, looking one up and reading
 * their albums are open to anonymous callers, creating artists, groups and memberships needs the
 * create permission, and adding or removing links needs modify.
 */
package doc.walkthru;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;

import java.net.URL;
import java.util.List;

@Permission.AnonymousAccess
public interface PerformerService
    extends Service
{
    @Permission.AnonymousAccess
    List<? extends Performer> getPerformers();

    /**
     * The type argument names the class queried for the key.
     */
    @Permission.AnonymousAccess
    Performer getPerformerByKey( Object key, Class<?> type )
        throws NoSuchObjectException;

    @Permission.RequiresPermission("create")
    Group createGroup( String name );

    @Permission.RequiresPermission("create")
    void addGroupMember( Group group, Artist artist );

    @Permission.RequiresPermission("create")
    Artist createArtist( String name );

    @Permission.RequiresPermission("modify")
    void addPerformerLink( Performer performer,
                           URL link );

    @Permission.RequiresPermission("modify")
    void removePerformerLink( Performer performer,
                           URL link );

    @Permission.AnonymousAccess
    List<? extends Album> getPerformerAlbums( Performer performer );
}
