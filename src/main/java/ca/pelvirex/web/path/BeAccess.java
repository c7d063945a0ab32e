/*
 * Reads a properties file and, when it holds a permission key, declares that permission and
 * asserts it as the object is built. The value's text after its last dot is the permission name,
 * and the text before it names the class it is declared against. With no dot, or with a class that
 * can't be loaded, BeAccess itself is used.
 */
package ca.pelvirex.web.path;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BeAccess
{
    private static final Logger log = Logger.getLogger(BeAccess.class);
    private Permission permission;


    public BeAccess(File beaccess) throws IOException
    {
        if(log.isDebugEnabled())log.debug("Parsing .beaccess from " + beaccess.getAbsolutePath());
        FileInputStream in = new FileInputStream(beaccess);
        try
        {
            load(in, beaccess.getAbsolutePath());
        }
        finally
        {
            in.close();
        }
    }

    private void load(InputStream in, String key) throws IOException
    {
        Properties prop = new Properties();
        prop.load(in);
        if(prop.containsKey("permission"))
        {
            Class<?> permClass = BeAccess.class;
            String permStr = prop.getProperty("permission");
            // For a.b.C.view, pos points at the last dot, so the class becomes a.b.C and the
            // permission name becomes view.
            int pos = permStr.lastIndexOf(".");
            if(pos > -1)
            {
                String className = permStr.substring(0,pos);
                try
                {
                    permClass = Class.forName(className);
                }
                catch (ClassNotFoundException e)
                {
                    log.warn("Class not found: " + className + " in beaccess: " + key + ".  Using default class.");
                }
                permStr = permStr.substring(pos+1);
            }
            permission = Security.declarePermission(permClass, permStr);
            permission.assertPermission();
        }
    }
}
