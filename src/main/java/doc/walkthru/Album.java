package doc.walkthru;

import java.util.Date;
import java.util.List;

/**
 * <p>Interface for an album of music.</p>
 */
public interface Album
{   /**
     * Represents the most common publications formats
     */
    public static enum Format
    {
        DIGITAL_LOSSLESS, DIGITAL_COMPRESSED, CD, TWELVE_INCH, FORTY_FIVE,
        EIGHT_TRACK, WAX_CYLINDER;
    }

    boolean isCompilation();

    Performer getArtist();

    Format getFormat();

    String getTitle();

    List<Track> getTracks();

    Date getReleaseDate();

}
