/*
 * A solo performer whose group memberships are not a stored field but are fetched on demand.
 * getGroups builds SQL that joins the GroupImpl table with the ARTIST_GROUP_ junction table on
 * this artist's key. It runs that SQL through a class query and keeps the result in groups, which
 * the mapping ignores.
 */
package doc.walkthru;

import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Solo artist implementation.
 * </p>
 */
public class ArtistImpl
    extends PerformerImpl
    implements Artist
{

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger( ArtistImpl.class );

    @JSQLFieldMapping.JSQLIgnore
    private List<Group> groups;

    protected ArtistImpl()
    {
    }

    public ArtistImpl( String name )
    {
        super( name );
    }

    @Override
    public List<Group> getGroups()
    {
        // build junction table selection query
        JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet( GroupImpl.class );
        // Table, field list and abbreviation come from the GroupImpl mapping. The key comes from
        // casting this to PersistentObject, so the cast fails unless the runtime object is one.
        String sql = "select " + cm.getSQLGetFieldsSnippet() + " from "
                        + cm.getSQLTableSnippet() 
                        + ", ARTIST_GROUP_ ag where ag.group__id="
                        + cm.getSQLTableAbbreviation() + ".id and ag.artist_id="
                        + ( (PersistentObject)this ).getKey();
        log.debug( "Getting members with sql: " + sql );

        // get objects
        JSQLClassQuery q = new JSQLClassQuery( GroupImpl.class, sql );
        // Each call reruns the query and replaces the held list.
        groups = q.createContext().getObjects();
        return groups;
    }

}
