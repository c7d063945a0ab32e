/*
 * Copies every file under the input directory into a mirrored tree under the output directory,
 * giving each copy a new name. It then rewrites every href="..." value in all files under the
 * output directory using the same renaming. run stores inDir, outDir and inTrim before either
 * pass; getOutDir needs all three to map an input subdirectory onto its mirror. renameFiles must
 * finish before updateFiles, because the second pass edits the copies, not the originals.
 */
package ca.pelvirex.web.export;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

public class HTMLExporter extends Application {

    private FileArgument inArg;
    private FileArgument outArg;
    /**
     * Length of the input directory's absolute path. getOutDir strips this many characters from
     * each source directory's path to get the part relative to the input root.
     */
    private int inTrim;
    private File inDir;
    private File outDir;

    static {
        mainClass = HTMLExporter.class;
    }

    public HTMLExporter() {
        super("Exports downloaded files to html");
    }

    @Override
    protected void specifyArguments(ArgumentSpecification spec) {
        inArg = (FileArgument) spec.specArg("-in", "Input directory", File.class);
        inArg.setMustExist();
        inArg.setMustBeDirectory();

        outArg = (FileArgument) spec.specArg("-out", "Output directory", File.class);
        // The output directory is not required to exist, unlike -in; run creates it when it is
        // missing.
        outArg.setMustBeDirectory();

    }

    @Override
    protected void run(ArgumentContext ctx) throws Throwable {

        inDir = inArg.getFileValue(ctx);
        outDir = outArg.getFileValue(ctx);
        // mkdirs also creates any missing parent directories of the output path.
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        inTrim = inDir.getAbsolutePath().length();

        // Copies must exist before links are rewritten, since updateFiles walks outDir rather than
        // inDir.
        renameFiles(inDir);
        updateFiles(outDir);
    }

    private void updateFiles(File inDir) throws IOException, ParseException {
        File[] files = inDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                updateFiles(file);
            } else {
                updateFile(file);
            }
        }
    }

    /**
     * Appends the text before each href=" to out, then reads up to the closing quote and
     * substitutes the renamed target. The loop ends when parseUntil returns null or throws
     * ParseException; in both cases the unread remainder is appended afterwards. For example,
     * href="index.page?id=3&lang=en" becomes  href="index.id=3+lang=en.html" , with a space on
     * each side.
     */
    private void updateFile(File file) throws IOException, ParseException {
        String contents = IOUtil.readFromFile(file);
        ParseContext parseCtx = new ParseContext(contents);
        int count = 0;
        String out = "";
        try {
            String parsed = parseCtx.parseUntil("href=\"");
            while (parsed != null) {
                out += parsed;
                count++;
                String href = parseCtx.parseUntil("\"");
                String newhref = getNewName(href);
                // getNewName turns '&' into '+', so an "&#32;" entity comes out as "+#32;" and an
                // "&amp;" as "+amp;"; this turns them back into a space and a '+' (the file name's).
                newhref = newhref.replaceAll("\\+#32;", " ").replaceAll("\\+amp;", "+");
                out += " href=\"" + newhref + "\" ";
                parsed = parseCtx.parseUntil("href=\"");
            }
        } catch (ParseException e) {
        }
        out += parseCtx.parseUntilEnd();
        // The file is rewritten only when at least one href was found, so files without links keep
        // their original bytes.
        if (count > 0) {
            IOUtil.write(out, file);
            log.info("Updated " + count + " links in: " + file.getAbsolutePath());
        } else {
            log.info("No links to update in: " + file.getAbsolutePath());
        }
    }

    private void renameFile(File file) throws FileNotFoundException, IOException {
        String newName = getNewName(file.getName());


        File newFile = new File(getOutDir(file.getParentFile()), newName);
        IOUtil.copy(file, newFile);

    }

    /**
     * Moves any query part in front of the extension as a dotted suffix and turns '&' into '+'. It
     * also maps ".page" to ".html". For example, "index.page?id=3&lang=en" gives params
     * ".id=3&lang=en" and name "index.page". That name yields ext ".page", which becomes ".html",
     * so the result is "index.id=3+lang=en.html".
     */
    private String getNewName(String name) {
        String oldName = name;
        String params = "";
        String ext = "";
        int pos = name.indexOf("?");
        if (pos > -1) {
            params = "." + name.substring(pos + 1);
            name = name.substring(0, pos);
        }
        pos = name.lastIndexOf(".");
        // A '.' counts as an extension only if it comes after the last '/'. So "v1.2/file" has no
        // extension, and a name with no '.' gives -1 > -1, which is false.
        if (pos > name.lastIndexOf("/")) {
            ext = name.substring(pos);
            name = name.substring(0, pos);
        }
        params = params.replaceAll("&", "+");
        if (ext.equals(".page")) {
            ext = ".html";
        }
        String newName = name + params + ext;
        log.info("Converted filename.\n from: " + oldName + "\n to: " + newName);
        return newName;
    }

    private File getOutDir(File file) {
        // The stripped path keeps its leading separator, so with inDir /data/in, the directory
        // /data/in/a gives "/a" and resolves to outDir/a.
        File out = new File(outDir, file.getAbsolutePath().substring(inTrim));
        log.info("Outputting file From: " + file.getAbsolutePath() + " to: " + out.getAbsolutePath());
        return out;
    }

    private void renameFiles(File inDir) throws FileNotFoundException, IOException {
        File[] files = inDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                renameFiles(file);
            } else {
                renameFile(file);
            }
        }
    }
}
