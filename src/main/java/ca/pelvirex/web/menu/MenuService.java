/*
 * Declares the menu operations offered as a published service. The interface-level annotation
 * allows anonymous access. Reading the tree and selecting the current item carry the same mark on
 * the method. Adding, deleting, updating, reordering, bundle preparation and path lookup each
 * require the "edit" permission. Loading, enabling, listing importable menus, importing and
 * getMenuXML carry no method-level annotation. Items are addressed either by slash-separated paths
 * or by an opaque repository key.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.stream.ResultWriter;
import ca.pelvirex.xml.io.TransformerError;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.transform.TransformerException;

@Permission.AnonymousAccess
@Publish
public interface MenuService extends Service{

	@Permission.AnonymousAccess
	public MenuItem getMenu();
	public ResultWriter getMenuXML() throws TransformerException;
	@Permission.AnonymousAccess
	public MenuItem getCurrentMenu(String itemID);
	
	@Permission.RequiresPermission("edit")
	public MenuItem addChild(String parentPathOrNull, MenuItem child);
	
	@Permission.RequiresPermission("edit")
	public void deleteItem(Object itemKey) throws NoSuchObjectException;

	@Permission.RequiresPermission("edit")
	public void update(MenuItem toEdit);

	@Permission.RequiresPermission("edit")
	public MenuItemBundle prepMenuItem();

	@Permission.RequiresPermission("edit")
	public MenuItemBundle getMenuItemBundle(Object key) throws NoSuchObjectException;
	@Permission.RequiresPermission("edit")
	public MenuItem getMenuItemByPath(String path) throws NoSuchObjectException;

	@Permission.RequiresPermission("edit")
	public void moveUp(Object key) throws NoSuchObjectException;

	@Permission.RequiresPermission("edit")
	public void moveDown(Object key) throws NoSuchObjectException;

	public void loadMenu(InputStream is) throws TransformerException;

	public void setEnabled(Object key, boolean b) throws NoSuchObjectException;

	public List<ImportableMenu> getImportableMenus() throws IOException;

	/**
	 * The resource names a menu.bootstrap.xml inside a jar; the path picks the fragment of it to
	 * bring in.
	 */
	public void importItem(String resource, String path) throws TransformerError, IOException, NoSuchObjectException;

	}
