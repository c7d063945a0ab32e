/*
 * Implements the performer service by casting interface types to their Impl classes, changing them
 * in memory and saving with Repo.update, or creating them with Repo.add. getPerformers joins all
 * groups followed by all artists into one list. getPerformerByKey looks the key up under the
 * requested type, then calls the group, link and discography getters before returning.
 */
package doc.walkthru;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Implementation of the standard methods of the PerformerService interface.
 * </p>
 */
@Publish
public class PerformerServiceImpl
    implements PerformerService
{

    @Override
    public void addGroupMember( Group group, Artist artist )
    {
        GroupImpl g = (GroupImpl)group;
        g.addMember( artist );
        // The membership is saved by updating the group, because the member list is a field of
        // GroupImpl.
        Repo.update( g );
    }

    @Override
    public void addPerformerLink( Performer performer, URL link )
    {
        PerformerImpl p = (PerformerImpl)performer;
        p.addLink( link );
        Repo.update( p );
    }

    @Override
    public Artist createArtist( String name )
    {
        ArtistImpl a = new ArtistImpl( name );
        return (Artist)Repo.add( a );
    }

    @Override
    public Group createGroup( String name )
    {
        GroupImpl g = new GroupImpl( name );
        return (Group)Repo.add( g );
    }

    @Override
    public List<? extends Album> getPerformerAlbums( Performer performer )
    {
        // Delegates to the performer, which reruns its album query on every call.
        return performer.getDiscography();
    }

    @Override
    public List<? extends Performer> getPerformers()
    {
        List<Performer> vals = new ArrayList<Performer>();
        List<? extends Performer> groups =
            JSQLQuery.getAllObjectsQuery( GroupImpl.class ).getObjects();
        // Groups come first, then artists, in one new list.
        vals.addAll( groups );
        List<? extends Performer> artists =
            JSQLQuery.getAllObjectsQuery( ArtistImpl.class ).getObjects();
        vals.addAll( artists );
        return vals;
    }

    @Override
    public void removePerformerLink( Performer performer, URL link )
    {
        PerformerImpl p = (PerformerImpl)performer;
        p.removeLink( link );
        Repo.update( p );
    }

    @Override
    public Performer getPerformerByKey( Object key, Class<?> type )
        throws NoSuchObjectException
    {
        // The cast requires type to yield a PerformerImpl; any other class fails here with
        // ClassCastException.
        PerformerImpl p =
            (PerformerImpl)JSQLQuery.getByKeyQuery( type, key ).getObject();

        // Only artists have groups to fetch.
        if ( p instanceof ArtistImpl )
        {
            ( (ArtistImpl)p ).getGroups();
        }
        p.getLinks();
        p.getDiscography();

        return p;
    }

}
