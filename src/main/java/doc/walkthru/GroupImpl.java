/*
 * A group performer that holds its member artists in a list. addMember casts each Artist to
 * ArtistImpl, so only that implementation can be added, and getMembers returns the list itself, so
 * callers' changes alter the group.
 */
package doc.walkthru;

import ca.pelvirex.java.annotations.Required;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Group implementation
 * </p>
 */
public class GroupImpl
    extends PerformerImpl
    implements Group
{

    @SuppressWarnings( "unused" )
    private static final long serialVersionUID = 1L;

    @Required
    private final List<ArtistImpl> members = new ArrayList<ArtistImpl>();

    protected GroupImpl()
    {
    }

    public GroupImpl( String name )
    {
        super( name );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public List getMembers()
    {
        return members;
    }

    public void addMember( Artist artist )
    {
        members.add( (ArtistImpl)artist );
    }

}
