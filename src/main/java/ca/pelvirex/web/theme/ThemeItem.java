/*
 * Holds a path string and a URL, which toString joins with a colon as externalPath:internalURL.
 */
package ca.pelvirex.web.theme;

import java.net.URL;

public class ThemeItem {
    public final String externalPath;
    public final URL internalURL;
    public ThemeItem(String externalPath, URL internalURL) {
        super();
        this.externalPath = externalPath;
        this.internalURL = internalURL;
    }

    @Override
    public String toString() {
        return externalPath + ":" + internalURL;
    }
}
