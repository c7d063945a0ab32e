/*
 * Holds an album's title, performer, format and release date, with its tracks kept as AlbumTrack
 * links that each carry a position. getTracks rebuilds a position-sorted track list on every call.
 * The one-argument addTrack appends at the next free position, while the two-argument form shifts
 * later links up to make room. A null performer marks the album as a compilation.
 */
package doc.walkthru;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.StringLength;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Implementation for Album object.</p>
 */
public class AlbumImpl
    implements Album
{

    private static final long serialVersionUID = 1L;

    @Required
    private Performer performer;

    private Album.Format format;

    @StringLength(128)
    private String title;

    private Date releaseDate;

    private final List<AlbumTrack> tracks = new ArrayList<AlbumTrack>();

    /**
     * Transient, so it is not serialized; it can be null after deserialization or after a
     * positional insert, and getTracks recreates it when needed.
     */
    private transient List<Track> sortedTracks = new ArrayList<Track>();

    protected AlbumImpl()
    {
    }

    public AlbumImpl(
        String title,
        Performer artist )
    {
        this.title = title;
        this.performer = artist;
    }

    @Override
    public Performer getArtist()
    {
        return performer;
    }

    @Override
    public Format getFormat()
    {
        return format;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public Date getReleaseDate()
    {
        return releaseDate;
    }

    @Override
    public List<Track> getTracks()
    {
        // the cache is dropped on insertion and after deserialization
        if ( sortedTracks == null )
        {
            sortedTracks = new ArrayList<Track>();
        }
        sortedTracks.clear();
        // The TreeMap orders tracks by position, so links at positions 2, 0, 1 come out in order
        // 0, 1, 2; two links sharing a position keep only the track put last.
        Map<Integer, Track> sorter = new TreeMap<Integer, Track>();
        for (AlbumTrack atrack : tracks)
        {
            sorter.put( atrack.getPositionInAlbum(), atrack.getTrack() );
        }
        sortedTracks.addAll( sorter.values() );
        return sortedTracks;
    }

    public AlbumTrack addTrack( Track track )
    {
        // The new link takes position tracks.size(), so an album with three tracks gives the
        // fourth position 3. The cast means the track must be a TrackImpl.
        AlbumTrack atrack = new AlbumTrack( this, (TrackImpl)track, tracks.size() );
        tracks.add( atrack );
        if ( sortedTracks != null )
        {
            sortedTracks.add( track );
        }
        return atrack;
    }

    public AlbumTrack addTrack( Track track, int pos )
    {
        // The cache is dropped because an insert in the middle changes the order it would hold.
        sortedTracks = null;
        for ( AlbumTrack a : tracks )
        {
            // Every link at or past pos moves up by one before the new link takes pos; inserting
            // at 1 into positions 0, 1, 2 moves them to 0, 2, 3.
            if ( a.getPositionInAlbum() >= pos )
            {
                a.setPosition( a.getPositionInAlbum() + 1 );
            }
        }
        AlbumTrack atrack = new AlbumTrack( this, (TrackImpl)track, pos );
        tracks.add( atrack );
        return atrack;
    }

    @Override
    public boolean isCompilation()
    {
        // With no performer the album counts as a compilation, and toString shows it as "various".
        return performer == null;
    }

    public void setTracks( Track[] tracks )
    {
        // Replaces all links, so the array's tracks get positions 0 through length-1 in array
        // order.
        this.tracks.clear();
        for (int i = 0; i < tracks.length; i++)
        {
            Track curr = tracks[i];
            addTrack(curr);
        }
    }

    @Override
    public String toString()
    {
        return ( performer != null ? performer.getName() : "various" ) + " - " + title;
    }

    public String toFullString()
    {
        String msg = toString();
        // Called for its effect: it refills sortedTracks, which the loop below reads directly.
        getTracks();
        int count = 1;
        for (Track t : sortedTracks)
        {
            msg += "\n\t" + count + "\t" + t.getName() + " (" + t.durationInSeconds() + "s)";
            count ++;
        }
        return msg;
    }

}
