package ca.pelvirex.meta;

import java.util.Date;

/**
 * A stored object that records when it was made and last stored.
 */
public class DatedImpl implements Dated {
	private static final long serialVersionUID = 1L;

	private Date creationDate = new Date();
	private Date modificationDate = creationDate;

	public Date getModificationDate() {
		return modificationDate;
	}

	/** The repository calls this each time it stores the object. */
	public void touch() {
		modificationDate = new Date();
	}
}
