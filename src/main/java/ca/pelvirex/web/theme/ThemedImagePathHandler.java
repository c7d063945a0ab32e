/*
 * Serves image requests by resolving the requested name through ThemeManager's themed lookup and
 * streaming the matching resource. canHandle must run first on the same instance, because it
 * stores the resolved entry that handle later delivers.
 */
package ca.pelvirex.web.theme;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.path.FileBasedPathHandler;

import java.io.OutputStream;

/**
 * Delivers image requests from the themed resources.
 */
@Position(52)
public class ThemedImagePathHandler extends FileBasedPathHandler {
    private ResourceEntry toDeliver;

    @Override
    public boolean canHandle(String fileName) throws WebException {
        try {
            // Non-image names are declined before the theme lookup. A name whose type cannot be
            // determined has its stack trace printed and yields false.
            if (!MimeTypeManager.getMimeTypeFor(fileName).getMajor().equals("image"))
                return false;
            toDeliver = ThemeManager.getThemedResource(fileName);
            return toDeliver != null;
        } catch (CouldNotDivineMimeTypeException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Object handle(OutputStream out) throws Exception {
        deliverStream(toDeliver.getLocation());
        return null;
    }
}
