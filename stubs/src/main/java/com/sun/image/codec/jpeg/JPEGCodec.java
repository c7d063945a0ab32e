// Stand-in for the old com.sun.image.codec.jpeg API (gone from the JDK), written from its callers;
// the encoding is done by javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Makes JPEG encoders.
 */
public class JPEGCodec {

	/**
	 * An encoder writing to out, which it leaves open.
	 */
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return image -> {
			if (!ImageIO.write(image, "jpeg", out)) throw new ImageFormatException("No JPEG writer for image type: " + image.getType());
		};
	}
}
