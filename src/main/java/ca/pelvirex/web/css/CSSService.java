package ca.pelvirex.web.css;

import HTTPClient.ModuleException;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collection;

@Publish
public interface CSSService extends Service
{

    /**
     * Get the set of CSS names that are required by a particular HTML
     * page.
     */
    public abstract Collection<String> getCSSNamesFor(String page)
    throws IOException, ModuleException, ParseException;

    public InputStream getSheetStream(String forName)
            throws FileNotFoundException;

}
