/*
 * Wiki sheet built either from a file under the wiki root or from a name and a ready body. The
 * file constructor passes its reader to populateHeaders, which consumes leading blank and
 * @-directive lines and returns the first body line; the constructor then appends the rest.
 * canEdit combines the found and readonly flags, administrator status and the sheet's permission.
 */
package ca.pelvirex.web.wiki;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SheetImpl implements Sheet {

    private static final long serialVersionUID = 1L;

    @XMLNodeType("attribute")
    String path;

    private String name;

    private String body;

    @XMLNodeType("attribute")
    public boolean found = true;

    @XMLNodeType("attribute")
    public boolean readonly = false;

    private String description;

    @GetMethod("canEdit") @JSQLFieldMapping.JSQLIgnore
    @XMLNodeType("attribute")
    private boolean canEdit;

    @Required
    private Permission permission;

    protected SheetImpl() {}

    public SheetImpl(String name, File sheetFile) throws IOException {
        // Trims the root's absolute path plus one separator, so root /w and file /w/a/b give path
        // a/b; the file must lie under the root.
        this.path = sheetFile.getAbsolutePath().substring(WikiServiceImpl.CFG_ROOT.getFileValue().getAbsolutePath().length() + 1);

        this.name = name;
        this.found = sheetFile.exists();
        if (found) {
            BufferedReader in = new BufferedReader(new FileReader(sheetFile, StandardCharsets.UTF_8));

            String read = populateHeaders(in);

            // Every line, including the one returned by populateHeaders, gets a trailing newline,
            // so a non-empty body always ends in a newline.
            this.body = "";
            while (read != null) {
                body += read + "\n";
                read = in.readLine();
            }
            in.close();
        }
    }

    public SheetImpl(String name, String body) {
        this.name = name;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getName() {
        return name;
    }

    public Permission getPermission() {
        return permission;
    }

    public String getDescription() {
        return description;
    }

    /** Find the processing directives,
     * So that they can be removed
     * @return the first line of the body thereafter
     */
    public String populateHeaders(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line != null)
            line = line.trim();
        while (line != null && (line.length() == 0 || line.startsWith("@"))) {
            if (line.startsWith("@description("))
                this.description = line.substring("@description(".length(), line.length() - 1);
            if (line.startsWith("@permission(")) {
                String permName = line.substring("@permission(".length(), line.length() - 1);
                //Get the permission
                this.permission = Security.getStore().getPermission(permName);
            }
            line = in.readLine();
            if (line != null)
                line = line.trim();
        }
        return line;
    }


    public boolean canEdit() {
        // Missing or readonly sheets are never editable. Otherwise administrators may edit, and
        // other users only when a permission is set and they hold it.
        if (!found || readonly)
            return false;
        if (Security.isAdministratorUser())
            return true;
        if (permission != null) {
            return Security.currentUser().hasPermission(permission);
        }
        return false;
    }
}
