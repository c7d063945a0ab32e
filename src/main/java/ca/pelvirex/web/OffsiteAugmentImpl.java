/*
 * Abstract augment whose source URL stays null until a subclass assigns the protected field.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.augment.AugmentImpl;

import java.net.URL;

public abstract class OffsiteAugmentImpl extends AugmentImpl implements
		OffsiteAugment {

	private static final long serialVersionUID = 1L;
	
	protected URL srcURL;
	
	@Override
	public URL getSourceURL() {
		return srcURL;
	}

}
