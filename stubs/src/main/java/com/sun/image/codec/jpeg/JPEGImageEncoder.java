// Stand-in for the old com.sun.image.codec.jpeg API (gone from the JDK), written from its callers.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Writes an image as JPEG to the stream it was made for.
 */
public interface JPEGImageEncoder {
	void encode(BufferedImage image) throws IOException, ImageFormatException;
}
