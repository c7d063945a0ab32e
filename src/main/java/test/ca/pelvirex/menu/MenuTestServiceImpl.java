/*
 * Implements the published menu test service with two independent calls. getTestMenu builds a
 * fixed in-memory tree under a root at path "/", covering plain links, an external link, an image
 * item with a hotkey, a selected onclick item with grandchildren, and long names. getMenuNames
 * scans lib/xsl/menu, relative to the working directory, and returns each distinct base name of
 * the .xsl files there.
 */
package test.ca.pelvirex.menu;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.web.menu.MenuItem;
import ca.pelvirex.web.menu.MenuItemImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Publish
public class MenuTestServiceImpl
implements MenuTestService
{ public static final String MENU_XML = "var/test/menu.xml";
	
	public MenuItem getTestMenu()
	throws IOException
	{ MenuItem root = new MenuItemImpl("/", "Root test menu", "/");
	  root.addChild("root1", "A simple url", "/some.page");
	  MenuItem pi = root.addChild("root2", "An external url", "http://menu.example");
	  pi.addChild("child1", "A child url", null);
	  pi = root.addChild("root3", "a parent", "/parent/index.page");
	  // The cast to MenuItemImpl is needed because the image, hotkey, onClick and selected setters
	  // are called on the concrete class rather than through MenuItem.
	  MenuItemImpl ci = (MenuItemImpl)pi.addChild("child1", "a child with image", "/parent/image.page");
	  ci.setImage("/images/power.png");
	  ci.setImageSelected("/images/next_sel.png");
	  ci.setHotkey("ctrl-c");
	  ci = (MenuItemImpl)pi.addChild("child2", "A child with js onclick", null);
	  ci.setOnClick("alert('clicked')");
	  ci.setSelected();
	  
	  MenuItemImpl gi = (MenuItemImpl)ci.addChild("grandchild1", "a child of a child", "http://menu.example");
	  gi.setHotkey("ctrl-g");
	  ci.addChild("grandchild2", "another child of a child", "http://menu.example");
	  
	  pi = root.addChild("root4 is very long", "A simple url", "/some.page");
	  pi.addChild("child1 is also very long", "An external url", "http://menu.example");
	  
	  return root;
	}
	
	public List<String> getMenuNames()
	throws FileNotFoundException
	{ File menuDir = new File("lib/xsl/menu");
	  if (!menuDir.exists())
	  	throw new FileNotFoundException("Could not find menu directory: "+ menuDir.getAbsolutePath());
	  List<String> menuNames = new ArrayList<String>();
	  // The result keeps the order in which listFiles returns entries; subdirectories and
	  // non-stylesheet files are skipped.
	  for (File curr: menuDir.listFiles())
	  { if (!curr.isFile())
	  		continue;

	  	// The suffix test ignores case, so "main.XSL" and "main.xsl" both pass. Cutting the last
	  	// four characters turns each into "main", and the contains check keeps only one.
	  	if (!curr.getName().toUpperCase().endsWith(".XSL"))
	  		continue; 
	  		
	  	String mn = curr.getName().substring(0, curr.getName().length()-4);
	  		
	  	if (menuNames.contains(mn))
	  		continue;
	  		
	  	menuNames.add(mn);
	  }
	  return menuNames;
	}
}
