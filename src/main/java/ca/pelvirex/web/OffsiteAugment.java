/*
 * Exposes the URL that an augment's content is taken from.
 */
package ca.pelvirex.web;

import java.net.URL;

public interface OffsiteAugment {

	public URL getSourceURL();

}
