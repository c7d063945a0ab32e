package doc.walkthru;

import java.net.URL;
import java.util.List;

/**
 * Interface for performer attributes and operations.
 * 
 */
public interface Performer
{

    String getName();

    String getBiography();

    List<URL> getLinks();

    List<? extends Album> getDiscography();

}
