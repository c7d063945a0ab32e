package ca.pelvirex.web.path.page;

import ca.pelvirex.java.annotations.Register;

/**
 * Identifies classes that are able to process XML tags.  Implementations should expect to process multiple of their types in a given XML document.
 *
 */
@Register
public abstract class TagProcessor {
    protected String tag;

    /**
     * The element name this processor handles, e.g. "include".
     */
    public TagProcessor(final String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
