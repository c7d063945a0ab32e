package doc.walkthru;

import java.util.List;

/**
 * A performer that can also report the groups it belongs to.
 */
public interface Artist
    extends Performer
{
    List<Group> getGroups();
}
