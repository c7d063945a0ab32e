package ca.pelvirex.web.xsl;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.xml.xsl.XSL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerException;

/**
 * <p>
 * XSLDoc generates documentation for xsl files by transforming them with a
 * given xsl file.
 * </p>
 */
public class XSLDoc
    extends Application
    implements Listener
{

    static
    {
        mainClass = XSLDoc.class;
    }

    private FileArgument inArg;

    private FileArgument outArg;

    private FileArgument xslArg;

    private XSL xsl;

    private File outDir;

    /**
     * Creates a new XSLDoc.
     */
    public XSLDoc()
    {
        super( "Generates documentation for xsl files" );
    }

    /**
     * {@inheritDoc}
     * 
     * @see ca.pelvirex.java.run.Application#specifyArguments(ca.pelvirex.java.spec.argument.ArgumentSpecification)
     */
    @Override
    protected void specifyArguments( ArgumentSpecification spec )
    {
        inArg = (FileArgument)spec.specArg( "-in",
                                            "File or directory to parse",
                                            File.class );
        inArg.setInstanceValue( "." );
        inArg.setMustExist();

        outArg = (FileArgument)spec.specArg( "-out",
                                             "Directory for destination files",
                                             File.class );
        outArg.setInstanceValue( "." );

        xslArg = (FileArgument)spec.specArg( "-xsl",
                                             "XSL file to use for generation.",
                                             File.class );
        xslArg.setIsOptional();
        xslArg.setMustExist();
    }

    /**
     * {@inheritDoc}
     * 
     * @see ca.pelvirex.java.run.Application#run(ca.pelvirex.java.spec.argument.ArgumentContext)
     */
    @SuppressWarnings( "deprecation" )
    @Override
    protected void run( ArgumentContext ctx )
        throws Throwable
    {
        URL xslURL;
        if ( xslArg.isProvided( ctx ) )
        {
            xslURL = xslArg.getFileValue( ctx ).toURL();
        }
        else
        {
            xslURL = new File( "etc/xsldoc.xsl" ).toURL();
        }

        xsl = XSL.getXSL( xslURL, this );

        outDir = outArg.getFileValue( ctx );
        if ( !outDir.exists() )
        {
            outDir.mkdirs();
        }

        // sort out the file type we're looking at
        File inFile = inArg.getFileValue( ctx );

        // first case, send the file to parseFile
        if ( inFile.isFile() )
        {
            parseFile( inFile, null );
        }

        // second case, hand the directory to parseDir
        else
        {
            parseDir( inFile );
        }

    }

    /**
     * Shorthand for <code>parseDir(inDir, "");</code>
     * 
     * @param inDir
     *            The directory to parse
     * @see #parseDir(File, String)
     */
    private void parseDir( File inDir )
        throws IOException, TransformerException
    {
        parseDir( inDir, "" );
    }

    /**
     * Parses the stylesheets (the files with an extension of STYLESHEET_EXTS)
     * directly in a directory.
     * 
     * @param inDir
     *            The directory to parse
     * @param outPrefix
     *            The prefix to write the output files to.
     */
    private void parseDir( File inDir, String outPrefix )
        throws IOException, TransformerException
    {
        File[] files = inDir.listFiles();

        for ( int i = 0; i < files.length; i++ )
        {
            File curr = files[i];
            String name = curr.getName();
            if ( curr.isFile()
                && STYLESHEET_EXTS.contains( name.substring( name.lastIndexOf( '.' ) + 1 ) ) )
            {
                parseFile( curr, outPrefix );
            }
        }
    }

    private static final List<String> STYLESHEET_EXTS = Arrays.asList( "xsl", "xslt" );

    /**
     * Transforms the file with the xsl and writes the result to the output
     * directory.
     * 
     * @param inFile
     *            The file to read
     * @param outPrefix
     *            The prefix to write the output files to.
     * @throws TransformerException 
     */
    private void parseFile( File inFile, String outPrefix )
        throws IOException, TransformerException
    {
        // open file
        BufferedReader fileIn = new BufferedReader(
                                                    new FileReader( inFile ) );
        File outFile = outPrefix != null
                                        ? new File( outDir,
                                                    outPrefix
                                                        + "/"
                                                        + inFile.getName() )
                                        : new File( outDir, inFile.getName() );
        BufferedWriter fileOut = new BufferedWriter(
                                                     new FileWriter( outFile ) );

        try
        {
            xsl.transform( fileIn, fileOut );
        }
        finally
        {
            fileOut.flush();
            fileOut.close();
        }
    }

    /**
     * Handles reload events from the xsl file.
     * 
     * @see ca.pelvirex.java.notify.Listener#onEvent(java.lang.Object,
     *      ca.pelvirex.java.notify.event.Event)
     */
    public boolean onEvent( Object notifier, Event event )
    {
        if ( event instanceof XSL.StyleSheetReloadEvent )
        {
        }
        return true;
    }

}
