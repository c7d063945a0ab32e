package test.ca.pelvirex.web.applet.upload;

import ca.pelvirex.service.SimpleServiceClient;

import java.io.File;
import java.net.MalformedURLException;

public class SimpleClientUploader
{
    public static void main(String[] args)
    {
        try
        {
            // Targets the service on local port 1234; build.xml is resolved against the working
            // directory.
            SimpleServiceClient ssc = new SimpleServiceClient("http://localhost:1234");
            File aFile = new File("build.xml");
            ssc.exec(TestUploadService.class.getName(), "doUpload(String,File)", "avalue", aFile);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        // Exits with status 0 even when the client URL was rejected.
        System.exit(0);
    }
}
