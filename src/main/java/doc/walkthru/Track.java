/*
 * Read-only view of a track: name, performer and length in seconds.
 */
package doc.walkthru;

public interface Track
{
    String getName();
    Performer getPerformer();
    int durationInSeconds();
}
