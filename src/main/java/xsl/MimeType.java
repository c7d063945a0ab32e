/*
 * Maps a MIME type to an icon path by turning slashes into dashes, so "text/plain" becomes
 * "/images/icons/mime/text-plain.png".
 */
package xsl;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.web.servlet.ServletRunner;

import java.net.URL;

public class MimeType {

    public static String getIconForMimeType(String type) {
        type = type.trim();
        if(type.contains("excel")) {
            System.out.println("here");
        }
        String fileName = type.replace("/", "-") + ".png";
        String imageURI = "/images/icons/mime/"+fileName;
        // The icon is looked up under the HTML base first, then in the library's "html" tree. The
        // path returned is the same in both cases.
        URL info = ResourceManager.getResource(ServletRunner.htmlBase() + imageURI);
        if(info == null) {
            // In case it's in the library
            info = ResourceManager.getResource("html"+imageURI);
        }
        if(info == null) {
            // When neither location has the file, the generic unknown icon is returned instead.
            imageURI = "/images/icons/mime/unknown.png";
        }
        return imageURI;
    }

}
