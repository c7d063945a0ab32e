package ca.pelvirex.web.nls;

import ca.pelvirex.service.Service;

import java.util.List;

/**
 * Entries are the NLSItem id-to-value pairs used on the given page path.
 */
public interface NLSService extends Service{

    /** All NLSIds for this page. */
    public List<NLSItem> getPageEntries(String pagePath);
}
