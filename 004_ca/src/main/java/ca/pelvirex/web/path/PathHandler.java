package ca.pelvirex.web.path;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.mime.CouldNotDivineMimeTypeException;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.MimeTypeManager;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementations of this class do different things based on the path they are called with.
 */
@Register
public abstract class PathHandler
{
    /**
     * Sentinel values that mean the matching header is not sent.
     */
    protected static final long CONTENT_LENGTH_UNKNOWN = -1;
    protected static final long LAST_MODIFIED_UNKNOWN = -1;
    /**
     * Tests if this handler can handle the given path.
     * @param path
     * @return true if the class can handle it, false otherwise.
     */
    public abstract boolean canHandle(String path) throws WebException, IOException;

    protected HttpServletResponse response;
    protected QueryParams params;
    protected HttpServletRequest request;
    /**
     * Stores the request context and delegates to the handle methods.
     * @param out
     */
    public final Object handle(OutputStream out, HttpServletRequest request, HttpServletResponse response,
                               QueryParams params) throws Exception
    {
        // These are stored in fields because deliverStream and subclasses read them later.
        // Concurrent requests on one instance would overwrite each other's values.
        this.request = request;
        this.response = response;
        this.params = params;
        this.out = out;
        return handle(out);
    }

    /**
     * Shared per instance, like the request fields above.
     */
    byte [] buff = new byte[512]; // max we write at once is buffsize.
    private OutputStream out;

    /**
     * Override this method for most cases.
     * @param out
     */
    protected Object handle(OutputStream out) throws Exception
    {
        // The OutputStream, Writer and PrintWriter layers let a subclass override whichever level
        // suits it. Each wrapper is flushed but never closed, so the servlet stream stays open.
        // Flush errors are swallowed so they can't replace the handler's result or exception.
        Writer w = new OutputStreamWriter(out);
        try
        {
            return handle(w);
        }
        finally
        {
            try{w.flush();}catch(Throwable t){}
        }
    }

    protected Object handle(Writer w) throws IOException, WebException
    {
        PrintWriter pw = new PrintWriter(w);
        try
        {
            return handle(pw);
        }
        finally
        {
            try{pw.flush();}catch(Throwable t){}
        }
    }

    protected Object handle(PrintWriter w) throws IOException, WebException
    {
        // Reached only when no handle overload is overridden.
        throw new RuntimeException("override either of the handle methods in: " + this.getClass().getName());
    }

    protected void deliverStream(URL srcURL) throws IOException, CouldNotDivineMimeTypeException
    {
        URLConnection srcConn = srcURL.openConnection();
        // The MIME type comes from the URL's file part. An unknown content length is reported as
        // -1, which equals CONTENT_LENGTH_UNKNOWN, so that header is skipped.
        MimeType mime = MimeTypeManager.getMimeTypeFor(srcURL.getFile());
        long contentLength = srcConn.getContentLength();
        long lastModified = srcConn.getLastModified();
        deliverStream(new BufferedInputStream(srcConn.getInputStream()), contentLength, lastModified, mime);
    }

    protected void deliverStream(InputStream in, long contentLength, long lastModified, MimeType type)
            throws FileNotFoundException, IOException
    {
        if(contentLength != CONTENT_LENGTH_UNKNOWN)
        {
            response.setContentLength((int) contentLength);
        }
        if(lastModified != LAST_MODIFIED_UNKNOWN)
        {
            // When the modification time is known, Expires is set to 0, so clients revalidate on
            // every request.
            response.addDateHeader("Last-Modified", lastModified);
            response.setDateHeader("Expires", 0);
        }
        else
        {
            long lastChangedInMillis = System.currentTimeMillis() - lastModified;
            if(lastChangedInMillis < 1000*60*60) // if last change in last hour set to expire now
            {
                response.setDateHeader("Expires", 0);
            }
            else
            {
                // expire two hours from now
                response.setDateHeader("Expires", System.currentTimeMillis() + 1000*60*60*2);
            }
        }
        // tell caches this info is private.
        response.addHeader("Cache-Control","private");
        deliverStream(in, type);
    }

    protected void deliverStream(InputStream in, MimeType type) throws IOException
    {
        response.setContentType(type.toString());
        try
        {
            // Copies until read returns 0 or -1, writing at most 512 bytes at a time and yielding
            // between chunks.
            for(int read = in.read(buff); read > 0; read = in.read(buff))
            {
                out.write(buff, 0, read);
                Thread.yield();
            }
        }
        finally
        {
            // The input is always closed and the output is flushed but left open. Errors here are
            // ignored.
            try{out.flush();out.flush();in.close();}catch(Throwable t){}
        }
    }

    protected void deliverHTML(PrintWriter out, String html) throws IOException
    {
        response.setContentType(MimeType.TEXT_HTML.toString());
        out.println(html);
    }
}
