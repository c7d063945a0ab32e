/*
 * Links one TrackImpl to one AlbumImpl at an integer position. AlbumImpl creates these links,
 * sorts its tracks by position, and moves positions through setPosition when a track is inserted.
 */
package doc.walkthru;

import ca.pelvirex.java.annotations.Required;

/**
 * <p>
 * Connection table that describes the placement of various tracks on an album.
 * </p>
 */
public class AlbumTrack
{

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    private AlbumImpl album;

    /**
     * Zero-based place on the album, as assigned by AlbumImpl.
     */
    private int pos;

    @Required
    private TrackImpl track;

    protected AlbumTrack()
    {
    }

    public AlbumTrack( AlbumImpl album, TrackImpl track, int pos )
    {
        this.album = album;
        this.track = track;
        this.pos = pos;
    }

    public Album getAlbum()
    {
        return album;
    }

    public int getPositionInAlbum()
    {
        return pos;
    }

    public Track getTrack()
    {
        return track;
    }

    public void setPosition( int pos )
    {
        this.pos = pos;
    }
}
