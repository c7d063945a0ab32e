/*
 * Command-line client that calls doUpload on the upload service at local port 1234, passing a
 * string, a one-element list holding pom.xml and another string, then exits.
 */
package test.ca.pelvirex.web.applet.upload;

import ca.pelvirex.service.SimpleServiceClient;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;

public class SimpleClientUploader
{
    public static void main(String[] args)
    {
        try
        {
            // Targets the service on local port 1234; pom.xml is resolved against the working
            // directory.
            SimpleServiceClient ssc = new SimpleServiceClient("http://localhost:1234");
            File aFile = new File("pom.xml");
            ssc.exec(TestUploadService.class.getName(), "doUpload(String,List,String)", "avalue",
                Arrays.asList(aFile), "anothervalue");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        // Reached after a successful call or a malformed URL, so both end the process with status
        // 0.
        System.exit(0);
    }
}
