/*
 * Seeds sample data and prints it. It takes both services and creates an artist and an album of
 * thirteen tracks. It then builds a group with two member artists and a five-track album, and
 * prints every stored album with its numbered tracks. Any exception is printed, the services are
 * returned in finally, and the process then exits.
 */
package doc.walkthru;

import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.service.LocalServices;
import ca.pelvirex.service.Services;

import java.net.URL;
import java.util.List;

/**
 * <p>
 * Creates sample performers and albums through the walkthrough services and
 * prints the stored albums.
 * </p>
 */
public class ServiceRunner
{
    /**
     * <p>
     * Command line entry hook.
     * </p>
     */
    @SuppressWarnings("deprecation")
    public static void main( String[] args )
    {
        // delete existing
        JSQLQuery.deleteObjects( new Class[] { AlbumImpl.class,
                                              TrackImpl.class,
                                              AlbumImpl.class } );

        // Services taken here are handed back in the finally block whether or not the run fails.
        PerformerService performerService =
            Services.takeAService( PerformerService.class );
        AlbumService albumService =
            Services.takeAService( AlbumService.class );
        try
        {
            ArtistImpl aphex =
                (ArtistImpl)performerService.createArtist( "Aphex Twin" );
            // addLink only changes the in-memory artist object.
            aphex.addLink( new URL( "http://www.rephlex.com/" ) );
            aphex.addLink( new URL( "http://en.wikipedia.org/wiki/Aphex_Twin" ) );

            // The cast to AlbumImpl gives access to setTracks and toFullString.
            AlbumImpl saw8592 =
                (AlbumImpl)albumService.createAlbum( "Selected Ambient Works 85-92",
                                                     aphex );
            // Times are m:ss strings; TrackImpl turns "4:51" into 4 × 60 + 51 = 291 seconds.
            Track[] tracks = new Track[] {
                new TrackImpl( "Xtal", aphex, "4:51" ),
                new TrackImpl( "Tha", aphex, "9:01" ),
                new TrackImpl( "Pulsewidth", aphex, "3:47" ),
                new TrackImpl( "Ageispolis", aphex, "5:21" ),
                new TrackImpl( "i", aphex, "1:13" ),
                new TrackImpl( "Green Calx", aphex, "6:02" ),
                new TrackImpl( "Heliosphan", aphex, "4:51" ),
                new TrackImpl( "We Are The Music Makers", aphex, "7:42" ),
                new TrackImpl( "Schottkey 7th Path", aphex, "5:07" ),
                new TrackImpl( "Ptolemy", aphex, "7:12" ),
                new TrackImpl( "Hedpheylm", aphex, "6:02" ),
                new TrackImpl( "Delphium", aphex, "5:36" ),
                new TrackImpl( "Actium", aphex, "7:35" ), };
            // setTracks gives positions 0 to 12 in array order, and Repo.update saves the track
            // list along with the album.
            saw8592.setTracks( tracks );
            Repo.update( saw8592 );

            // The group is built with new rather than createGroup, while its two members come from
            // createArtist.
            GroupImpl datacide = new GroupImpl( "DATacide" );
            datacide.addMember( performerService.createArtist( "Atom Heart" ) );
            datacide.addMember( performerService.createArtist( "Tetsu Inoue" ) );
            datacide.addLink( new URL( "http://www.discogs.com/DATacide-Flowerhead/release/5" ) );

            AlbumImpl flowerhead =
                (AlbumImpl)albumService.createAlbum( "Flowerhead", datacide );
            // "15:54" becomes 15 × 60 + 54 = 954 seconds.
            tracks = new Track[] { new TrackImpl( "Flashback Signal",
                                                  datacide,
                                                  "15:54" ),
                new TrackImpl( "Flowerhead", datacide, "9:33" ),
                new TrackImpl( "Deep Chair", datacide, "14:05" ),
                new TrackImpl( "So Much Light", datacide, "12:02" ),
                new TrackImpl( "Sixties Out Of Tune", datacide, "13:05" ) };
            flowerhead.setTracks( tracks );
            Repo.update( flowerhead );

            // getAlbums returns every stored AlbumImpl, and toFullString prints each one with its
            // tracks numbered from 1 and their seconds.
            List<? extends Album> albums = albumService.getAlbums();
            for (Album a : albums)
            {
                System.out.println((( AlbumImpl )a).toFullString());
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        } finally
        {
            LocalServices.returnAService( performerService );
            LocalServices.returnAService( albumService );
        }
        // Ends the JVM with status 0, even after an exception was printed.
        System.exit( 0 );
    }
}
