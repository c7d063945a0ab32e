/*
 * Answers NLSService page-entry lookups; getPageEntries returns null whatever page path it is
 * given.
 */
package ca.pelvirex.web.nls;

import java.util.List;

public class NLSServiceImpl implements NLSService {

    /*
     * (non-Javadoc)
     * @see ca.pelvirex.web.nls.NLSService#getPageEntries(java.lang.String)
     */
    @Override
    public List<NLSItem> getPageEntries(String pagePath) {
        return null;
    }

}
