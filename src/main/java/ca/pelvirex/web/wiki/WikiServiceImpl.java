/*
 * Implements the wiki service over plain files under the configured root. resolveWikiFile turns
 * names into files and rejects any that normalise outside the root; getIndex, mkdir, updateWiki
 * and getSheet (for non-null names) go through it. getSheet chooses between a file sheet, a folder
 * index and a generated not-found page. The quiet and body variants wrap getSheet and turn any
 * exception into null.
 */
package ca.pelvirex.web.wiki;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.xml.xsl.XSL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * Wiki service backed by files under the configured root directory.
 */
@Publish
public class WikiServiceImpl implements WikiService {

    /** The dir where the wikis are located */
    public static final FileConfigurationEntry CFG_ROOT = new FileConfigurationEntry("rootDir", new File("var/wiki"), false, "Root dir for wiki");

    private static final Logger log = Logger.getLogger(WikiServiceImpl.class);

    static {
        // Runs once on class load, so the root exists before any lookup or write.
        CFG_ROOT.getFileValue().mkdirs();
    }

    private static File resolveWikiFile(String name) throws FileNotFoundException {
        File root = CFG_ROOT.getFileValue();
        File file = new File(root, name);
        Path rootPath = root.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        // Both sides are absolute and normalised, so a name like ../x resolves beyond the root and
        // is refused; the returned file keeps the unnormalised form.
        if (!filePath.startsWith(rootPath))
            throw new FileNotFoundException("Invalid wiki path: " + name);
        return file;
    }

    public WikiIndex getIndex(String path) throws SecurityException, IOException {
        File dir;
        // A null or empty path lists the root itself; a missing folder becomes
        // FileNotFoundException.
        if (path == null || path.length()  == 0)
            dir = CFG_ROOT.getFileValue();
        else
            dir = resolveWikiFile(path);

        if (!dir.exists())
            throw new FileNotFoundException("No such wiki: " + path);

        return new WikiIndex(dir);
    }

    public void mkdir(String name) throws IOException, RedirectException {
        File dir = resolveWikiFile(name);
        if (dir.exists()) {
            if (dir.isFile()) {
                throw new IOException("Already exists: " + name);
            }
        } else {
            dir.mkdirs();
        }
        // The redirect is thrown whether the folder was just created or already existed; an
        // existing plain file gives IOException instead.
        throw new RedirectException("/wiki/" + name);
    }

    /**
     * Returns the desired wiki sheet, returning a default sheet
     * if not present.
     */
    public Sheet getSheet(String name) throws IOException, RedirectException {
        // A null name targets the root folder, which falls into the index branch below.
        File sheetFile = name == null ? CFG_ROOT.getFileValue() : resolveWikiFile(name);
        if (sheetFile.isFile()) {
            return new SheetImpl(name, sheetFile);
        } else {
            URL sheetURL = null;
            try {
                // A name ending in index, or one naming a folder, is shown as that folder's
                // WikiIndex; for index the parent folder is used.
                if (sheetFile.getName().equals("index") || sheetFile.isDirectory()) {
                    if (!sheetFile.isDirectory())
                        sheetFile = sheetFile.getParentFile();
                    sheetFile.getAbsolutePath().substring(CFG_ROOT.getFileValue().getAbsolutePath().length());
                    return new WikiIndex(sheetFile);
                } else {
                    //Hackey apply a template
                    String sheetName = "lib/xsl/templates/wiki/not_found.xsl";
                    String xml = "<wiki><sheet>" + name + "</sheet></wiki>";

                    // The template is sought first as a file relative to the working directory,
                    // then on the classpath; if it is in neither, IOException is raised.
                    File sheet = new File(sheetName);
                    XSL xsl;
                    if (sheet.exists()) {
                        sheetURL = sheet.toURL();
                        xsl = XSL.getXSL(sheet);
                    } else {
                        sheetURL = this.getClass().getClassLoader().getResource(sheetName);
                        if (sheetURL == null)
                            throw new IOException("Could not find template: " + sheetName);
                        xsl = XSL.getXSL(sheetURL);
                    }
                    xsl.supressXMLHeader();

                    StringWriter out = new StringWriter();

                    Map<String, Object> params = new HashMap<String, Object>();
                    // The current user is passed as the user stylesheet parameter, alongside a
                    // small XML document naming the sheet.
                    params.put("user", Security.getCurrentUser());
                    xsl.transform(new StringReader(xml), params, out);
                    SheetImpl sht = new SheetImpl(name, out.toString());
                    // This branch is reached only when the name is not index, so found ends up
                    // false; readonly blocks editing in any case.
                    if (!sheetFile.getName().equals("index")) {
                        //Not the index, they'll be not found
                        sht.found = false;
                    }
                    //Prevent editing of not found
                    sht.readonly = true;

                    return sht;
                }
            } catch (TransformerException e) {
                throw new IOException("Error transforming from " + sheetURL, e);
            }
        }
    }

    /**
     * Returns the paths of all sheets under the wiki root
     */
    public List<String> getSheetNames() {
        // toTrim is the root path length plus one, so each collected entry is relative to the root
        // with no leading separator.
        return discoverSheets(new ArrayList<String>(), CFG_ROOT.getFileValue().getAbsolutePath().length() + 1, CFG_ROOT.getFileValue());
    }

    /**
     * Depth-first walk that appends to and returns the same list; CVS folders and names ending in
     * ~ are skipped.
     */
    private List<String> discoverSheets(List<String> sheets, int toTrim, File currDir) {
        File[] files = currDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File curr = files[i];
            if (curr.isDirectory()) {
                if (curr.getName().equals("CVS"))
                    continue;
                discoverSheets(sheets, toTrim, curr);
            } else {
                if (curr.getName().endsWith("~"))
                    continue;
                sheets.add(curr.getAbsolutePath().substring(toTrim));
            }
        }
        return sheets;
    }

    public List<String> searchWikis(String terms) {
        throw new NotImplementedException();
    }

    /** Updates the wiki data */
    public void updateWiki(String name, String body, String permission) throws IOException {
        File sheetFile = resolveWikiFile(name);
        File writeFile = resolveWikiFile(name + ".write");
        // Parent folders are created when the temporary file is new, so a sheet in a new subfolder
        // can be written.
        if (!writeFile.exists())
            writeFile.getParentFile().mkdirs();

        if (permission != null && permission.length() > 0)
            body = "@permission(" + permission + ")\n" + body;
        IOUtil.copy(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), new FileOutputStream(writeFile), true);
        // A zero-length result, including an empty body with no permission, is treated as a failed
        // write and the temporary file is removed.
        if (writeFile.length() > 0) {
            //Replace the sheet
            if (!writeFile.renameTo(sheetFile)) {
                // If the rename fails, the temporary file is removed before IOException is raised.
                writeFile.delete();
                throw new IOException("Error replacing wiki file: " + name);
            }
        } else {
            writeFile.delete();
            throw new IOException("Error writing wiki file, check diskspace");
        }
    }

    public static final String unescape(String body) {
        // Only &quot; is turned back into a double quote; other entities stay as they are.
        body = body.replaceAll("&quot;", "\"");
        return body;
    }

    public Sheet getSheetQuiet(String name) {
        try {
            return getSheet(name);
        } catch (Exception e) {
        }
        return null;
    }

    public InputStream getSheetBody(String name) {
        try {
            Sheet sht = getSheet(name);
            if (sht == null)
                return null;
            // The body is returned as UTF-8 bytes. A WikiIndex never sets a body, so for folders
            // getBody is null and the resulting exception also yields null.
            return new ByteArrayInputStream(sht.getBody().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }


}
