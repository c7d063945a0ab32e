package ca.pelvirex.meta;

import java.util.Date;

/**
 * Something that knows when it last changed.
 */
public interface Dated {
	Date getModificationDate();
}
