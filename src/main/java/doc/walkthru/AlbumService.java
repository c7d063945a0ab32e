/*
 * Declares the published album operations. Listing albums and fetching one by key are open to
 * anonymous callers, creating albums and adding or inserting tracks need the modify permission,
 * and deleting an album needs delete.
 */
package doc.walkthru;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;

import java.util.List;

/**
 * <p>Service for Albums.</p>
 */
@Publish
@Permission.AnonymousAccess
public interface AlbumService
    extends Service
{
    @Permission.AnonymousAccess
    List<? extends Album> getAlbums();

    @Permission.RequiresPermission("modify")
    Album createAlbum( String title, Performer artist );

    @Permission.RequiresPermission("modify")
    Album createAlbum( Album album );

    @Permission.RequiresPermission("modify")
    AlbumTrack addTrack( Album album, Track track );

    @Permission.RequiresPermission("modify")
    AlbumTrack insertTrack( Object key, Track track, int pos );

    @Permission.RequiresPermission("delete")
    boolean deleteAlbum( Album album );

    /**
     * Declared to throw NoSuchObjectException for key lookups.
     */
    @Permission.AnonymousAccess
    Album getAlbumByKey( Object key)
        throws NoSuchObjectException;
}
