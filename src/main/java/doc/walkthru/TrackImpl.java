/*
 * A track with a name, a performer and a whole-second duration, built either from seconds or from
 * a colon-separated time string. parseTimeStr reads the string from the right. The last part is
 * seconds and the one before is minutes; when there are exactly three parts, the first is hours.
 */
package doc.walkthru;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.StringLength;

public class TrackImpl
    implements Track
{
    @SuppressWarnings( "unused" )
    private static final long serialVersionUID = 1L;

    @StringLength(128)
    private String name;

    @Required
    private Performer performer;

    private int durationInS;

    protected TrackImpl()
    {
    }

    public TrackImpl( String title, Performer performer, int durationInS )
    {
        this.name = title;
        this.performer = performer;
        this.durationInS = durationInS;
    }

    public TrackImpl( String title, Performer performer, String timeStr )
    {
        this( title, performer, parseTimeStr( timeStr ) );
    }

    private static int parseTimeStr( String timeStr )
    {
        String[] times = timeStr.split( ":" );
        // seconds are always the last part, minutes the one before
        int last = times.length - 1;
        int time = 0;
        // For "1:02:03" the parts give 3600 + 120 + 3 = 3723 seconds.
        if ( times.length == 3 )
        {
            time += Integer.parseInt( times[0] ) * 60 * 60;
        }
        if ( times.length >= 2 )
        {
            time += Integer.parseInt( times[last - 1] ) * 60;
        }
        // A string with no colon, such as "45", is rejected; with more than three parts only the
        // last two are read. Non-numeric parts make Integer.parseInt throw NumberFormatException.
        if ( times.length > 1 )
        {
            time += Integer.parseInt( times[last] );
        }
        else
        {
            throw new NumberFormatException( "Expected time in [hh:][mm:]ss format" );
        }
        return time;
    }

    @Override
    public int durationInSeconds()
    {
        return durationInS;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Performer getPerformer()
    {
        return performer;
    }

}
