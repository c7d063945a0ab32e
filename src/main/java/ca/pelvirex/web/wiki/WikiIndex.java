/*
 * Directory listing of a wiki folder, built entirely in the constructor. It derives the folder's
 * path relative to the wiki root and reads the optional index file's headers for description and
 * permission. It then scans the folder's entries, collecting sheets the user may see, with only
 * their headers loaded, plus the names of subfolders.
 */
package ca.pelvirex.web.wiki;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WikiIndex extends SheetImpl {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(WikiIndex.class);

    @XMLNodeType("attribute")
    private String path;

    @XMLNodeType("attribute")
    public String name;

    private String description;

    private final List<String> directories = new ArrayList<String>();
    public List<Sheet> sheets = new ArrayList<Sheet>();

    public WikiIndex(File dir) throws IOException, SecurityException {
        String rootPath = WikiServiceImpl.CFG_ROOT.getFileValue().getAbsolutePath();

        // Prefix check against the root's absolute path string; folders outside it are rejected as
        // not found.
        if (!dir.getAbsolutePath().startsWith(rootPath))
            throw new FileNotFoundException("Invalid wiki path: " + dir.getAbsolutePath());

        if (dir.getAbsolutePath().equals(rootPath))
            this.path = "/";
        else
            this.path = dir.getAbsolutePath().substring(rootPath.length() + 1);
        this.name = dir.getName();

        File indexFile = new File(dir, "index");
        if (indexFile.exists() && indexFile.isFile()) {
            // When the index file sets a permission, it is asserted before the description is
            // copied; the name given to this sheet is not used.
            SheetImpl indexSheet = new SheetImpl("t", indexFile);
            if (indexSheet.getPermission() != null)
                indexSheet.getPermission().assertPermission();
            this.description = indexSheet.getDescription();
        }


        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            File curr = files[i];
            // Entries whose names start or end with ~ are ignored, whether files or folders.
            if (curr.getName().endsWith("~") || curr.getName().startsWith("~"))
                continue;
            if (curr.isFile()) {
                try {
                    // Only headers are read, so listed sheets keep an empty body; their path is
                    // set relative to the root.
                    SheetImpl sheet = new SheetImpl(curr.getName(), "");
                    BufferedReader in = new BufferedReader(new FileReader(curr, StandardCharsets.UTF_8));
                    sheet.populateHeaders(in);
                    sheet.path = curr.getAbsolutePath().substring(rootPath.length() + 1);
                    in.close();

                    //If we have permission, add it to the thing
                    Permission perm = sheet.getPermission();
                    // Sheets without a permission are always listed, others only for users holding
                    // it. Unreadable files are logged and skipped.
                    if (perm == null || Security.getCurrentUser().hasPermission(perm))
                        sheets.add(sheet);
                } catch (IOException e) {
                    log.warn("Error reading wiki sheet: " + curr.getAbsolutePath(), e);
                }
            } else if (curr.isDirectory()) {
                //Weed out some silly dirs
                if (!curr.getName().equals("CVS"))
                    directories.add(curr.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
