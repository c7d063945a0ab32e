package ca.pelvirex.web.wiki;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@Permission.AnonymousAccess
@Publish
public interface WikiService extends Service {

    /**
     * Returns a list of sheet names
     */
    public List<String> getSheetNames();

    /**
     * Returns a list of sheets present in the system
     * @param path
     */
    @Permission.AnonymousAccess
    public WikiIndex getIndex(String path) throws FileNotFoundException, SecurityException, IOException;

    @Permission.AnonymousAccess
    public List<String> searchWikis(String terms);

    /**
     * Get the sheet
     * @param name
     */
    @Permission.AnonymousAccess
    Sheet getSheet(String name) throws IOException, RedirectException;

    @Permission.AnonymousAccess
    InputStream getSheetBody(String name);

    /**
     * Get the sheet
     * @param name
     */
    @Permission.AnonymousAccess
    public Sheet getSheetQuiet(String name);

    /**
     * Update the contents of the wiki file
     * @param name
     * @param body
     * @param permission
     */
    @Permission.RequiresPermission("edit")
    public void updateWiki(String name, String body, String permission) throws IOException;


    public void mkdir(String name) throws IOException, RedirectException;

}
