/*
 * Static access to the persistent menu tree. getRootItem loads the item named "/" from the
 * repository, creating and storing one if absent, caches it and indexes every descendant by HREF.
 * flush drops only the cached root, and the HREF index is added to on each reload but never
 * cleared. addItem creates any missing ancestors by path before it attaches and stores a new item.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Menu {

	protected static final Logger log = Logger.getLogger(Menu.class);
	private static MenuItem rootItem;
	private static Map<String, MenuItem> itemByHREF = new HashMap<String, MenuItem>();

	public static MenuItem getRootItem() {
		if (rootItem == null) {
			try {
				rootItem = JSQLQuery.getObjectByFieldQuery(
						MenuItemImpl.class, "name", "/").getObject();
			} catch (NoSuchObjectException e) {
				rootItem = new MenuItemImpl("/", "root", "/");
				rootItem.getAbsolutePath(); // stores its path "/" with it
				rootItem = (MenuItem) Repo.update(rootItem);
			}
			// getItemByHREF reads only this index, so it finds nothing until getRootItem has run.
			indexByHref(rootItem.getChildren());
		}
		return rootItem;
	}

	private static void indexByHref(List<MenuItem> children) {
		if (children == null || children.isEmpty())
			return;
		for (MenuItem curr : children) {
			// Duplicate HREFs keep the last item visited in this depth-first walk.
			itemByHREF.put(curr.getHREF(), curr);
			indexByHref(curr.getChildren());
		}
	}

	public static MenuItem getItemByPath(String path) {
		try {
			return JSQLQuery.getObjectByFieldQuery(
					MenuItemImpl.class, "path", path).getObject();
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

	public static boolean hasItemByPath(String path) {
		try {
			JSQLQuery.getObjectByFieldQuery(MenuItemImpl.class, "path", path)
					.getObject();
			return true;
		} catch (NoSuchObjectException e) {
			return false;
		}
	}

	public static void flush() {
		rootItem = null;
	}

	public static MenuItem getItemByHREF(String href) {
		MenuItem item = itemByHREF.get(href);
		// The list of every known HREF is built only when debug logging is on.
		if (log.isDebugEnabled() && item == null) {
			String msg = "Menu item not found: " + href + ".  Known:";
			for (String key : itemByHREF.keySet())
				msg += "\n  " + key + ":" + itemByHREF.get(key);
			log.debug(msg);
		}
		return item;
	}

	public static MenuItem addItem(String path, MenuItem newItem) {
		// An existing path returns the stored item, and newItem is dropped.
		if (hasItemByPath(path)) {
			return getItemByPath(path);
		}
		MenuItem parent;
		// For "a/b/c", parent path "a/b" is added first as an item named "b" with an empty
		// description, which recurses to "a"; "a" has no slash, so its parent is the root.
		int pos = path.lastIndexOf("/");
		if (pos > 0) {
			String parentPath = path.substring(0, pos);
			String parentName = (new File(parentPath)).getName();
			parent = addItem(parentPath, new MenuItemImpl(parentName, "",
					null));
		} else {
			parent = getRootItem();
		}
		// The child is stored before it is linked, then the parent is stored again to persist the
		// link.
		newItem = (MenuItem) Repo.update(newItem);
		parent.addChild(newItem);
		Repo.update(parent);
		return newItem;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Expected file arg.");
			System.exit(-1);
		}
		try {
			MenuItem menu = (MenuItem) new ClassTransformer(MenuItemImpl.class)
					.from(new File(args[0]));
			// Only the children of the file's top item are imported; the top item itself is not
			// attached.
			doImport(getRootItem(), menu.getChildren());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private static void doImport(MenuItem currItem, List<MenuItem> children) {
		if (children == null)
			return;
		for (MenuItem child : children) {
			// Each child's children are copied out and cleared so that the child is attached bare,
			// and its subtree is then rebuilt under it one level at a time.
			List<MenuItem> grandChildren = new ArrayList<MenuItem>(child.getChildren());
			child.getChildren().clear();
			currItem.addChild(child);
			doImport(child, grandChildren);
		}
	}

}
