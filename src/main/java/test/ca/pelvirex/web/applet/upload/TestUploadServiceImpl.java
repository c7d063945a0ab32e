/*
 * Implements the upload service: each received file is described by its original name and
 * formatted length and is then deleted. The method prints and returns a summary that also echoes
 * both string parameters.
 */
package test.ca.pelvirex.web.applet.upload;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.web.UploadedFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

@Publish
@Permission.AnonymousAccess
public class TestUploadServiceImpl implements TestUploadService
{
    @SuppressWarnings( { "unchecked", "ConstantConditions" } )
    @Override
    @Permission.AnonymousAccess
    public String doUpload ( String aParam, List<File> aFileList, String anotherParam ) throws IOException
    {
        String info = "";
        System.out.println("File List size: " + aFileList.size());
        for (int i = 0; i < aFileList.size(); i++)
        {
            // Every list element must be an UploadedFile, or this cast throws ClassCastException.
            UploadedFile aFile = (UploadedFile) aFileList.get(i);
            info += aFile.getOriginalFileName() + " (" + TextUtil.lengthToString(aFile.length()) + ")";
            String path = aFile.getOriginalFileName();
            // For an original name a/b/c.txt this gives /a/b. For c.txt, or for /c.txt where the
            // slash is at index 0, it gives just /.
            path = "/" + path.substring(0, path.lastIndexOf("/") > 0 ? path.lastIndexOf("/") : 0);
            System.out.println("path is " + path);
            // Commas go only between entries, so three files give three entries with no trailing
            // comma.
            if (i + 1 < aFileList.size()) info += ",";
            // Deleted only after its name and length have been read for the summary.
            aFile.delete();
        }
        msg = "doUpload called.\n" +
                "aParam" + aParam + "\n" +
                "aFileArray: [" + info + "]\n" +
                "anotherParam: " + anotherParam;
        System.out.println(msg);
        return msg;
    }

    private static String msg;
}
