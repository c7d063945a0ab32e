// Stand-in for the old com.sun.image.codec.jpeg API (gone from the JDK), written from its callers.
package com.sun.image.codec.jpeg;

/**
 * The image cannot be written as JPEG.
 */
public class ImageFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ImageFormatException(String msg) {
		super(msg);
	}
}
