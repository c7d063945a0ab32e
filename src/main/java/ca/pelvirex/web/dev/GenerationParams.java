/*
 * Holds the options for generating a page for a class specification. The page, destination
 * template and specifications come from the constructor. The generator type and the icon and
 * selector flags are read from the current request's parameters. getGenerator turns the type into
 * the path of an XSL stylesheet.
 */
package ca.pelvirex.web.dev;

import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import org.apache.log4j.Logger;

public class GenerationParams
{

    private static final Logger log = Logger.getLogger(GenerationParams.class);

    public String page;

    public String template;

    public String type;

    public boolean iconEdit;

    public boolean iconDelete;

    public boolean iconOther;

    public boolean iconAdd;

    public boolean selectorDelete;

    public boolean selectorOther;

    public ClassSpecification forSpec;

    private String generator;

    private ServiceSpecification svcSpec;

    public GenerationParams(String page,
            String destTemplate,
            ServiceSpecification svcSpec,
            ClassSpecification forSpec)
    throws WebException, SpecificationException
    {
        super();
        this.forSpec = forSpec;
        this.page = page;
        this.template = destTemplate;
        this.svcSpec = svcSpec;
        // Each flag takes the result of hasParam for the parameter of the same name. If getParams
        // throws IllegalThreadStateException, a warning is logged, type stays null and every flag
        // stays false until set by hand.
        try
        {
            QueryParams params = RequestHandlerThread.getParams();
            type = params.getString("genType");
            iconEdit = params.hasParam("iconEdit");
            iconDelete = params.hasParam("iconDelete");
            iconOther = params.hasParam("iconOther");
            iconAdd = params.hasParam("iconAdd");
            selectorDelete = params.hasParam("selectorDelete");
            selectorOther = params.hasParam("selectorOther");
        }
        catch (IllegalThreadStateException e)
        {
            log.warn("Thread is not RequestHandlerThread, can't get params.  Set manually.");
        }
    }

    /**
     * Built from type, so "list" gives "var/templates/page/list.xsl"; type must therefore be set
     * before this is called.
     */
    public String getGenerator()
    {
        return "var/templates/page/" + type + ".xsl";
    }

}
