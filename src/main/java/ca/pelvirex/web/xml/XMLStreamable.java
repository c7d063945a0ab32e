package ca.pelvirex.web.xml;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.mime.Streamable;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerException;

public class XMLStreamable implements Streamable
{
    private String xmlStr;

    /**
     * Creates a Streamable from a bean.
     * @param toStream the bean to serialize as xml
     */
    public XMLStreamable(Object toStream)
        throws TransformerException
    {
        xmlStr = new ClassTransformer(toStream).toString();
    }

    @Override
    public boolean delete()
    {
        return false;   // not a real stream
    }

    @Override
    public long getLastModified()
    {
        return System.currentTimeMillis();  // not good caching
    }

    @Override
    public MimeType getMimeType()
    {
        return MimeType.APPLICATION_XML;
    }

    @Override
    public long getSize()
    {
        return xmlStr.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public InputStream getStream() throws IOException
    {
        // UTF-8, as the XML declaration says.
        return new ByteArrayInputStream(xmlStr.getBytes(StandardCharsets.UTF_8));
    }

}
