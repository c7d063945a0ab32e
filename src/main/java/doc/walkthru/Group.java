package doc.walkthru;

import java.util.List;

/**
 * Interface for Group attributes and operations.
 * 
 */
public interface Group
    extends Performer
{
    List<Artist> getMembers();

}
