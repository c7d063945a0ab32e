package ca.pelvirex.web.pics;

/**
 * Implementations carry a PICS rating; its text form comes from toString.
 */
public interface PICSRating {
	/**
	 * Returns the String rating for this PICS rating object.
	 */
	public abstract String toString();
}
