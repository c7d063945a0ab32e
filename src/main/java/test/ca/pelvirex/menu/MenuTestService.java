/*
 * Published service contract for menu test data: one call returns a sample MenuItem tree, the
 * other returns menu names as strings.
 */
package test.ca.pelvirex.menu;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.menu.MenuItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

@Publish
public interface MenuTestService
extends Service
{ public MenuItem getTestMenu()
	throws FileNotFoundException, IOException;
  public List<String> getMenuNames()
  	throws FileNotFoundException;
}
