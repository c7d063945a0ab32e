/*
 * Implements the album service over the Repo store and JSQLQuery lookups, casting incoming albums
 * to AlbumImpl where it needs the concrete track methods. New albums built from a title go through
 * Repo.add, and track changes are saved by updating the whole album. Key lookups call the track
 * and artist getters before the album is returned.
 */
package doc.walkthru;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;

import java.util.List;

@Publish
public class AlbumServiceImpl
    implements AlbumService
{

    @Override
    public AlbumTrack addTrack(
        Album album,
        Track track )
    {
        AlbumImpl a = (AlbumImpl)album;
        AlbumTrack at = a.addTrack( track );
        // the album is stored with it, as its track list lives with the album
        Repo.update( a );
        return at;
    }

    @Override
    public Album createAlbum(
        String title,
        Performer performer )
    {
        AlbumImpl a = new AlbumImpl( title, performer );
        // Returns what Repo.add hands back, cast to Album, rather than the local instance.
        return (Album)Repo.add( a );
    }

    @Override
    public boolean deleteAlbum( Album album )
    {
        return Repo.remove( album );
    }

    @Override
    public List<? extends Album> getAlbums()
    {
        // Returns every stored AlbumImpl.
        return JSQLQuery.getAllObjectsQuery( AlbumImpl.class ).getObjects();
    }

    @Override
    public AlbumTrack insertTrack( Object key, Track track, int pos )
    {
        return null;
    }

    @Override
    public Album getAlbumByKey( Object key )
        throws NoSuchObjectException
    {
        AlbumImpl album =
            JSQLQuery.getObjectByKeyQuery( AlbumImpl.class, key ).getObject();

        // Both getters are called before returning; getTracks also fills the album's sorted track
        // list.
        album.getTracks();
        album.getArtist();

        return album;
    }

    @Override
    public Album createAlbum( Album album )
    {
        // Saves the given album through Repo.update rather than Repo.add.
        return (Album)Repo.update( album );
    }

}
