/*
 * Finds the stylesheets a page uses. It fetches the page over HTTP, sending the headers of the
 * servlet request being handled, and takes the first linked .css file. Each such sheet is then
 * read from the HTML base directory to collect its @import targets. The service also opens sheet
 * files under that base directory for streaming, marking the response as text/css when request
 * parameters are available. Both methods read per-request state from RequestHandlerThread, so
 * getCSSNamesFor needs a current request and its URL.
 */
package ca.pelvirex.web.css;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@Publish
public class CSSServiceImpl implements CSSService
{
    private static final Logger log =
        Logger.getLogger(CSSServiceImpl.class);

    public CSSServiceImpl()
    {
    }

    /* (non-Javadoc)
     * @see ca.pelvirex.web.css.CSSService#getCSSNamesFor(java.lang.String)
     */
    @Override
    public Collection<String> getCSSNamesFor(String href)
    throws IOException, ModuleException, ParseException
    {
        // A null href fails fast with NullPointerException before any request state or network is
        // touched.
        if (href==null)
        {
            throw new NullPointerException("expected href");
        }
        HttpServletRequest req = RequestHandlerThread.getRequest();
        String query = null;
        // Everything after the first "?" is sent as the query: "page.html?x=1" gives path
        // "page.html" and query "x=1".
        int pos = href.indexOf("?");
        if (pos > -1)
        {
            query = href.substring(pos+1);
            href = href.substring(0, pos);
        }

        URL thisReq = new URL(RequestHandlerThread.getURLString());
        URL to = new URL(thisReq, href);

        CookieModule.setCookiePolicyHandler(null);
        HTTPConnection conn =
            new HTTPConnection(to);
        // Header names go through a map, so each name is sent once, with the value getHeader
        // returns for it.
        Map<String, String> headerMap = new HashMap<String,String>();
        for (Enumeration<String> e = req.getHeaderNames();
                e.hasMoreElements();)
        {
            String n = e.nextElement();
            headerMap.put(n, req.getHeader(n));
        }
        NVPair[] headers = new NVPair[headerMap.size()];
        int curr = 0;
        for (String h : headerMap.keySet())
        {
            headers[curr++] = new NVPair(h, headerMap.get(h));
        }
        // TreeSet keeps the collected names sorted and without duplicates.
        Set<String> results = new TreeSet<String>();
        // Only the path of the resolved URL is passed along with the query; the connection was
        // opened on the URL itself.
        HTTPResponse resp =
            conn.Get(to.getPath(), query, headers);
        String str = IOUtil.readFromStream(resp.getInputStream());

        ParseContext ctx = new ParseContext(str);

        // TODO: sensible parsing of the link node
        // cheap implementation for now: only look at the first linked file.
        if (ctx.ifCanThenRepositionToAfter("<link"))
        {
            if (!ctx.ifCanThenRepositionToAfter("href=\""))
            {
                log.warn("Could not find href for link in url: " + href);
            }
            else
            {
                String filename = ctx.parseUntil("\"");
                // The match is case-insensitive and anywhere in the value, so "site.CSS" and
                // "site.css?v=2" both count.
                if (filename.toUpperCase().contains(".CSS"))
                {
                    results.add(filename);
                }
            }
        }
        for (String link : results)
        {
            // Names are resolved as files under the HTML base directory, and any that are absent
            // on disk are skipped without error.
            File linkF = new File(ServletRunner.htmlBase(), link);
            if (!linkF.exists())
            {
                continue;
            }
            // Gives the sheet's directory relative to the base: base "/srv/html" and sheet
            // "/srv/html/css/main.css" give "/css".
            String pRelPath =
                linkF.getParentFile().getAbsolutePath().substring(new File(ServletRunner.htmlBase()).getAbsolutePath().length());
            BufferedReader in =
                new BufferedReader(new FileReader(linkF));
            for (String line = in.readLine();
                    line != null;
                    line = in.readLine())
            {
                if (line.contains("@import"))
                {
                    // Expects the line to start with "@import " (eight characters) and end with
                    // one trailing character such as ";". For example, '@import "base.css";'
                    // yields "base.css" once the quotes are removed.
                    String fname =
                        line.substring(8, line.length()-1);
                    fname = fname.replaceAll("\"", ""); // fragile
                    // Relative imports are made relative to the importing sheet's directory, so
                    // the example above becomes "/css/base.css". Names starting with "/" are kept
                    // as given.
                    if (!fname.startsWith("/"))
                    {
                        fname = pRelPath + "/" + fname;
                    }
                    if (!results.contains(fname))
                    {
                        results.add(fname);
                    }
                }
            }
            in.close();
        }

        return results;
    }

    @Override
    public InputStream getSheetStream(String forName)
            throws FileNotFoundException
    {
        // Any name containing ".." is refused with a RuntimeException before a file is built under
        // the HTML base directory.
        if (forName.contains(".."))
        {
            throw new RuntimeException("Invalid name: " + forName);
        }

        File cssFile = new File(ServletRunner.htmlBase(), forName);
        if (!cssFile.exists())
        {
            throw new FileNotFoundException("No file for: " + forName);
        }

        // Over /svc an InputStream result goes out with the content type of the request's params.
        QueryParams params = RequestHandlerThread.getParams();
        // Without request params, the content type is left alone. The caller owns the returned
        // stream and must close it.
        if (params != null)
        {
            params.setContentType(new MimeType("text", "css"));
        }
        return new FileInputStream(cssFile);
    }

}
