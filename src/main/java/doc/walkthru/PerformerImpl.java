/*
 * Shared base for artists and groups, holding a name, a biography, a list of links and an
 * on-demand discography. Links are kept as PerformerURL records that point back at their
 * performer, and getLinks unwraps them to plain URLs. getDiscography queries AlbumImpl by its
 * performer field and keeps the result in albums, which the mapping ignores. It then calls
 * getTracks on each album before returning.
 */
package doc.walkthru;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Performer implementation
 * </p>
 */
public abstract class PerformerImpl
    implements Performer
{

    @SuppressWarnings( "unused" )
    private static final long serialVersionUID = 1L;

    @StringLength( 128 )
    private String name;

    private String biography;

    /**
     * Class for mapping db-able URLs to the performer.
     */
    public static class PerformerURL
    {
        @SuppressWarnings("unused")
        public PerformerImpl performer;

        @XMLNodeType("attribute")
        public URL link;

        protected PerformerURL()
        {
        }

        public PerformerURL( PerformerImpl p, URL link )
        {
            performer = p;
            this.link = link;
        }
    }

    private final List<PerformerURL> links = new ArrayList<PerformerURL>();

    @JSQLFieldMapping.JSQLIgnore
    private List<? extends Album> albums;

    protected PerformerImpl()
    {
    }

    public PerformerImpl( String name )
    {
        this.name = name;
    }

    @Override
    public String getBiography()
    {
        return biography;
    }

    @Override
    public List<? extends Album> getDiscography()
    {
        albums = JSQLQuery.getObjectByFieldQuery( AlbumImpl.class,
                                                  "performer",
                                                  this ).getObjects();

        // need to pre-load the tracks
        for ( Album album : albums )
        {
            album.getTracks();
        }

        return albums;
    }

    @Override
    public List<URL> getLinks()
    {
        // A new list is built on each call, so changing it leaves the stored links untouched.
        List<URL> ulinks = new ArrayList<URL>();
        for ( PerformerURL p : links )
        {
            ulinks.add( p.link );
        }
        return ulinks;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void removeLink( URL link )
    {
        // Removes only the first link equal to the argument; the break also stops the loop from
        // going on over a list it just changed, which would throw ConcurrentModificationException.
        for ( PerformerURL p : links )
        {
            if ( p.link.equals( link ) )
            {
                links.remove( p );
                break;
            }
        }
    }

    public void addLink( URL link )
    {
        links.add( new PerformerURL( this, link ) );
    }
}
