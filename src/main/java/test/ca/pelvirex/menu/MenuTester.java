/*
 * Checks that menu edits saved through the repository can be undone. Any leftover /test items are
 * first removed and the menu flushed, and then the rendered tree is captured. Next it adds a
 * parent with two children, moves the second child up, and removes the first child and then the
 * parent, logging the tree after each step. The run passes when the final rendering equals the
 * captured one.
 */
package test.ca.pelvirex.menu;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.web.menu.Menu;
import ca.pelvirex.web.menu.MenuItemImpl;
import ca.pelvirex.xml.io.ClassTransformer;

import org.apache.log4j.Logger;

public class MenuTester
{ private static final Logger log = LogManager.getLogger(MenuTester.class);
	
	public static void main(String[] args)
	{ try
		{ MenuItemImpl curr = (MenuItemImpl)Menu.getItemByPath("/test");
  		if (curr != null)
  			Repo.remove(curr);
  		
  		curr = (MenuItemImpl)Menu.getItemByPath("/test/child1");
  		if (curr != null)
  			Repo.remove(curr);
  		
  		curr = (MenuItemImpl)Menu.getItemByPath("/test/child2");
  		if (curr != null)
  			Repo.remove(curr);
  		
  		Menu.flush();
  		
  	  // The snapshot is taken only after cleanup, so items left by an earlier interrupted run do
  	  // not make it differ from the final state.
  	  String orig = ""+ new ClassTransformer(Menu.getRootItem());
  	  MenuItemImpl parent = (MenuItemImpl)Menu.getRootItem().addChild("test", "Parent", "/test?pos=1");
		  Repo.update(parent);
  		MenuItemImpl child1 = (MenuItemImpl)parent.addChild("child1", "first added child", "/test?child=1");
  		Repo.update(child1);
  		MenuItemImpl child2 = (MenuItemImpl)parent.addChild("child2", "second added child", "/test?child=2");
			Repo.update(child2);
  		
  		log.info("After add menu is:\n"+ new ClassTransformer(Menu.getRootItem()));
  	  
  		child2.moveUp();
  		
  		log.info("After child2 move is:\n"+ new ClassTransformer(Menu.getRootItem()));
  		
  		// Each removal both detaches the item from its parent in memory and deletes it from the
  		// repository.
  		child1.removeSelf();
  		Repo.remove(child1);
  		
  		log.info("After child1 remove is:\n"+ new ClassTransformer(Menu.getRootItem()));
  		
  		parent.removeSelf();
  		Repo.remove(parent);
  		
  		log.info("After parent remove is:\n"+ new ClassTransformer(Menu.getRootItem()));
  		
  		String now = ""+ new ClassTransformer(Menu.getRootItem());
  		
  		if (orig.equals(now))
  		{ log.info("test passed.");  
  		}
  		else
  		{ log.error("!!! test failed.  See log.");
  		}
	  }
		catch (Throwable e)
		{ e.printStackTrace();
		}
	}
}
