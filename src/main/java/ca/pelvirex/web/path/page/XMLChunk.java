package ca.pelvirex.web.path.page;

/** Used as a wrapper to pass XML chunks through xsl variables for use in other xls transforms. */
public class XMLChunk {
    public String name;
    public String xml;
    public String url;

    /**
     * Leaves all fields null.
     */
    protected XMLChunk() {
    }

    public XMLChunk(String url, String name, String xml) {
        this.name = name;
        this.xml = xml;
        this.url = url;
    }
}
