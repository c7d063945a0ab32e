package ca.pelvirex.java.augment;

import java.io.Serializable;

/**
 * Base of objects that augment another with extra data.
 */
public abstract class AugmentImpl implements Serializable {
	private static final long serialVersionUID = 1L;

	protected AugmentImpl() {
	}
}
