/*
 * Finds a packaged resource for a request path and delivers it. canHandle does the whole lookup
 * and keeps the result in info and the raw path in requestPath. handle must follow on the same
 * instance: it delivers that entry and clears info.
 */
package ca.pelvirex.web.path.file;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.web.path.FileBasedPathHandler;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Delivers static content
 */
@Position(95)
public class StaticContentPathHandler extends FileBasedPathHandler {

    private static final Logger log = Logger.getLogger(StaticContentPathHandler.class);

    private ResourceEntry info;

    private String requestPath;

    @Override
    public boolean canHandle(String path) {
        requestPath = path;
        path = path.replaceAll("%20", " ");
        if(path.contains("edit.css")) log.debug("break");
        while(path.startsWith("/")) path = path.substring(1);
        while(path.endsWith("/")) path = path.substring(0,path.length() - 1);
		// Slashes were trimmed from both ends above, so "/a/b/" is looked up under the HTML base
		// as "a/b".
		String basePath = ServletRunner.htmlBase() + "/" + path;
        info = ResourceManager.getResourceEntry(basePath);
        
        if(info == null) {
        	// A directory path falls back to its index.htm, then its index.html.
        	info = ResourceManager.getResourceEntry(basePath + "/index.htm");
            if(info == null) {
                info = ResourceManager.getResourceEntry(basePath + "/index.html");
            }
        	if(info == null) {
        		// search for the file name in each parent directory
        		int pos = basePath.lastIndexOf("/");
        		if(pos > -1) {
        			String fn = basePath.substring(pos + 1);
        			String rest = basePath.substring(0,pos);
           			// Each pass tries the file name one directory higher: for "h/a/b/x.css" it
           			// tries "h/a/b/x.css", then "h/a/x.css", then "h/x.css", and stops when no
           			// slash is left.
           			do {
           				info = ResourceManager.getResourceEntry(rest + "/" + fn);
           				if(info == null) {
           					pos = rest.lastIndexOf("/");
           					if(pos == -1) break;
           					rest = rest.substring(0, pos);
           				}
           				else break;
           			}
           			while(true);
        		}
        	}
        }
        if(info == null) {
        	// As a last resort, the same path and index names are tried under the "html/" resource
        	// prefix, without the parent search.
        	String htmlPath = "html/" + path;
        	info = ResourceManager.getResourceEntry(htmlPath);
        	if(info == null) {
                info = ResourceManager.getResourceEntry(htmlPath + "/index.htm");
    			if(info == null) {
                    info = ResourceManager.getResourceEntry(htmlPath + "/index.html");
    			}
        	}
        }
  
        if(info == null) return false;
        if(log.isDebugEnabled())
            log.debug("Handling request: " + requestPath + " as static file: "
                      + info.getLocation());
        return true;
    }

    @Override
    public Object handle(OutputStream out) throws Exception {
        // Without a prior successful canHandle there is no entry, and the request URI is reported
        // as not found.
        if(info == null) throw new FileNotFoundException(request.getRequestURI());
        deliverResource(requestPath, info);
        info = null;
        return(null);
    }
}
