/*
 * Logs the whole menu tree, rendered by wrapping the root item in a ClassTransformer, after first
 * calling Packager.unpackage().
 */
package test.ca.pelvirex.menu;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.web.menu.Menu;
import ca.pelvirex.xml.io.ClassTransformer;

import org.apache.log4j.Logger;

public class MenuDumper
{ private static final Logger log = LogManager.declareLogger();

	public static void main(String[] args)
	{ Packager.unpackage();
	  log.info("Menu: "+ new ClassTransformer(Menu.getRootItem()));
	}
}
