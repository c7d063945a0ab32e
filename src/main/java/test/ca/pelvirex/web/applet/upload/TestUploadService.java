/*
 * Published service contract open to anonymous callers, whose one method takes a string, a list of
 * files and another string, and returns a string.
 */
package test.ca.pelvirex.web.applet.upload;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;

import java.io.File;
import java.io.IOException;
import java.util.List;

@Publish
@Permission.AnonymousAccess
public interface TestUploadService extends Service
{
    @Permission.AnonymousAccess
    public String doUpload ( String aParam, List<File> aFileList, String anotherParam ) throws IOException;
}
