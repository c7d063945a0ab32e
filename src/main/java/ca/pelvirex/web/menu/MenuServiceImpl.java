/*
 * Manages a menu tree held by Menu and persisted through Repo. Items are located by key with
 * JSQLQuery and saved with Repo.update. Every change ends in flush, which calls Menu.flush and
 * then rewrites etc/menu.bootstrap.xml from the current root, so that file follows each edit.
 * Loading and importing read a tree from XML and merge it by child name into the live tree, adding
 * only missing items. getCurrentMenu marks one item as selected, first by an explicit path and
 * otherwise by matching the request URL against each item's href.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.stream.ResultWriter;
import ca.pelvirex.web.stream.ResultWriterImpl;
import ca.pelvirex.xml.DOM;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Permission.AnonymousAccess
@Publish
public class MenuServiceImpl implements MenuService {
	private static final Logger log = Logger.getLogger(MenuServiceImpl.class);

	/**
	 * Only this overload persists the parent; merge relies on it so each newly attached item is
	 * saved with its parent.
	 */
	public void addChild(MenuItem parent, MenuItem child) {
		parent.addChild(child);
		update(parent);
		log.info("added child: " + child.getName() + " to " + parent.getAbsolutePath());
		flush();
		}


	private void flush() {
		Menu.flush();
		export();
		}


	@Permission.AnonymousAccess
	public MenuItem getMenu(){
		return Menu.getRootItem();
		}


	public void update(MenuItem toEdit) {
		// The cast means update accepts only MenuItemImpl instances; any other MenuItem fails with
		// ClassCastException.
		Repo.update((MenuItemImpl)toEdit);
		flush();
		}


	public MenuItemBundle prepMenuItem() {
		return new MenuItemBundle();
		}


	public MenuItem addChild(String parentPathOrNull, MenuItem child) {
		// Example: parent "/a" and child named "b" give "/a/b"; a null or "" parent gives "/b".
		String path = null;
		if (parentPathOrNull != null && !parentPathOrNull.isEmpty()) {
			path = (parentPathOrNull + "/" + child.getName());
			}
		else {
			path = "/" + child.getName();
			}
		Menu.addItem(path, child);
		flush();
		return child;
		}

	@Override
	public MenuItemBundle getMenuItemBundle(Object key) throws NoSuchObjectException {
		try {
			// Any failure, including a missing key, is caught below and turns into a null result
			// rather than an exception.
			MenuItemImpl item = JSQLQuery.getByKeyQuery(MenuItemImpl.class, key).getObject();
			item.getParent();
			return new MenuItemBundle(item);
			}
		catch (Throwable t) {
			log.error("Error getting menu item bundle: " + key + ".  Returning null, but this shouldn't happen.", t);
			return null;
			}
		}

	
	@Override
	public void moveUp(Object key) throws NoSuchObjectException {
		// Swaps pos with the sibling one place before. Example: toMove at 2 and sibling at 1 end
		// at 1 and 2. For the first child no sibling is found, nothing changes, yet flush still
		// runs.
		MenuItemImpl toMove = JSQLQuery.getByKeyQuery(MenuItemImpl.class, key).getObject();
		MenuItem parent = toMove.getParent();
		MenuItemImpl down = (MenuItemImpl)
			parent.getChildByPos(toMove.pos - 1);
		if (down != null) {
			down.getParent();
			down.pos = down.pos + 1; //move down
			Repo.update(down);
			toMove.pos = toMove.pos - 1;
			Repo.update(toMove);
			}
		flush();
		}
	@Override
	public void moveDown(Object key) throws NoSuchObjectException {
		// Mirror of moveUp: the sibling at pos+1 drops by one and this item rises by one.
		MenuItemImpl toMove = JSQLQuery.getByKeyQuery(MenuItemImpl.class, key).getObject();
		MenuItem parent = toMove.getParent();
		MenuItemImpl down = (MenuItemImpl)
			parent.getChildByPos(toMove.pos + 1);
		if (down != null) {
			down.pos = down.pos - 1; //move up
			Repo.update(down);
			toMove.pos = toMove.pos + 1;
			Repo.update(toMove);
			}
		flush();
		}


	@Override
	public void deleteItem(Object itemID) throws NoSuchObjectException {
		MenuItemImpl item = JSQLQuery.getByKeyQuery(MenuItemImpl.class, itemID).getObject();
		// The parent is updated before the item is removed so the stored parent no longer lists
		// it; an item without a parent is simply removed.
		MenuItemImpl parent =  (MenuItemImpl) item.getParent();
		if (parent != null) {
			parent.removeChild(item);
			Repo.update(parent);
			}
		Repo.remove(item);
		flush();
		}


	@Override
	public MenuItem getMenuItemByPath(String path) throws NoSuchObjectException {
		return Menu.getItemByPath(path);
		}


	private void export() {
		try {
			// The relative path resolves against the process working directory. Keys are
			// suppressed so the file can be loaded into another repository. Failures are logged
			// and swallowed, so an edit never fails because of export.
			File dest = new File("etc/menu.bootstrap.xml");
			ClassTransformer xform = new ClassTransformer(Menu.getRootItem());
			xform.suppressKeys();
			xform.to(dest);
			log.info("Exported menu to: " + dest.getAbsolutePath());
			}
		catch (Exception e) {
			log.warn("Error exporting menu.");
			}
		}


	@Override
	public void loadMenu(InputStream is) throws TransformerException {
		// The loaded root itself is dropped; only its children are merged under the current root.
		MenuItem loaded = (MenuItem) new ClassTransformer(MenuItemImpl.class).from(is);
		MenuItem menu = this.getMenu();
		merge(menu, loaded.getChildren());
		}


	/**
	 * Matching is by name at each level. An existing name is kept as is and only its descendants
	 * are merged. A missing name is attached empty, then its saved children are merged beneath it.
	 * That rebuilds the subtree one item at a time through addChild. Example: loading a/{x,y}
	 * where "a" exists with child "x" adds only "y" under the existing "a".
	 */
	private void merge(MenuItem existing, List<MenuItem> loading) {
		for (MenuItem curr : loading) {
			// the children it was read with are merged in one by one, so that each gets its path
			List<MenuItem> loadedChildren = new ArrayList<MenuItem>(curr.getChildren());
			try {
				MenuItem existChild = existing.getChildByName(curr.getName());
				log.warn("Skipping: " + curr.getName() + " as exists");
				merge(existChild, loadedChildren);
				}
			catch (NoSuchObjectException e) {
				// Cleared first so addChild attaches a bare item; its original children were
				// copied above and are re-added by the recursive call.
				curr.getChildren().clear();
				addChild(existing, curr);
				merge(curr, loadedChildren);
				}
			}
		}


	@Override
	public void setEnabled(Object key, boolean enable) throws NoSuchObjectException {
		MenuItemImpl item = JSQLQuery.getByKeyQuery(MenuItemImpl.class, key).getObject();
		item.setEnabled(enable);
		Repo.update(item);
		flush();
		}


	@Override
	@Permission.AnonymousAccess
	public MenuItem getCurrentMenu(String selectedPath) {
		// An explicit selectedPath wins; any failure to find it falls through to URL matching.
		MenuItem currRoot = this.getMenu().resolve();
		boolean selected = false;
		if (selectedPath != null) {
			try {
				MenuItem toSel = currRoot.getChildByPath(selectedPath);
				toSel.select();
				selected = true;
				}
			catch (NoSuchObjectException ignore){}
			}
		if (selected == false) {
			// Built fresh on every call from the resolved tree.
			Map<String, MenuItem> itemsByURL = new HashMap<String,MenuItem>();
			populateItemsByURL(currRoot, itemsByURL);
	
			//strip scheme and host from the request URL, leaving the path
			String path = "" + RequestHandlerThread.getRequest().getRequestURL();
			path = path.substring(path.indexOf("//") + 2);
			path = path.substring(path.indexOf("/"));
			
			List<String> toMatch = this.getSelected(path);
			if (!toMatch.isEmpty()) {
				// Candidates are tried in the order getSelected built them; the first with a
				// matching href is selected and later ones are ignored. If none match, nothing is
				// selected.
				for(String currMatch : toMatch){
					MenuItem found = itemsByURL.get(currMatch);
					if (found != null) {
						found.select();
						break;
						}
					}
				}
			else {
				currRoot.select();
				}
			}
		return currRoot;
		}


	/**
	 * Pre-order walk: where hrefs repeat, a later item (a descendant or later sibling) replaces an
	 * earlier one in the map.
	 */
	private void populateItemsByURL(MenuItem curr, Map<String, MenuItem> byURL) {
		byURL.put(curr.getHREF(), curr);
		for (MenuItem child : curr.getChildren()) {
			populateItemsByURL(child, byURL);
			}
		}

	private boolean flagSelected(Element curr, List<String> toMatch) {
		boolean select = false;
		String first = toMatch.get(0);
		Element children = DOM.getChildElement(curr, "children");
		if (children != null) {
			for (Element currP : DOM.getChildElements(children, "item")) {
				String href = DOM.getChildText(currP, "href");
				if (href.equals(first)) {
					select = true;
					currP.setAttribute("selected", "true"); 
					break;
					}
				}
			}
		if (select) {
			curr.setAttribute("selected", "true");
			}
		else {
			String href = DOM.getChildText(curr, "href");
			if (href.equals(first)) {
				select = true;
				curr.setAttribute("selected", "true"); 
				}
			}
		return select;
		}


	private boolean flagSelectedByName(Element curr, List<String> toMatch) {
		boolean select = false;
		String first = toMatch.get(0);
		Element children = DOM.getChildElement(curr, "children");
		if (children != null) {
			for (Element currP : DOM.getChildElements(children, "item")) {
				String name = DOM.getChildText(currP, "name");
				if (name.equals(first)) {
					select = true;
					currP.setAttribute("selected", "true"); 
					break;
					}
				}
			}
		if (select) {
			curr.setAttribute("selected", "true");
			}
		else {
			String name = DOM.getChildText(curr, "name");
			if (name.equals(first)) {
				select = true;
				curr.setAttribute("selected", "true"); 
				}
			}
		return select;
		}


	/**
	 * Builds URL variants to match against item hrefs, in priority order. The raw URI comes first,
	 * then the URI with trailing slashes stripped, then that with "/" appended. Then "/index.page"
	 * is appended unless it ends in ".page", and last the part before "?" if one is present.
	 * Example: "/docs/" yields "/docs/", "/docs", "/docs/", "/docs/index.page".
	 */
	private List<String> getSelected(String requestURI) {
			requestURI = requestURI.replace("%20", " ");
		requestURI = requestURI.replace("&amp;", "&");
		List<String> tomatch = new ArrayList<String>();
		tomatch.add(requestURI);
		while (requestURI.endsWith("/")) {
			requestURI = requestURI.substring(0, requestURI.length() - 1);
			}
		tomatch.add(requestURI);
		if (!requestURI.endsWith("/")) {
			tomatch.add(requestURI + "/");
			}
		if (!requestURI.endsWith(".page")) {
			tomatch.add(requestURI + "/index.page");
			}
		if (requestURI.contains("?")) {
			tomatch.add(requestURI.substring(0, requestURI.indexOf("?")));
			}
		return tomatch;
		}


	public ResultWriter getMenuXML() throws TransformerException {
		// The whole tree is serialized to a string in memory before being handed out as a stream.
		String menuXML = new ClassTransformer(this.getMenu()).toString();
		return new ResultWriterImpl(new StringReader(menuXML), "menu.xml", MimeType.APPLICATION_XML);
		}

	@Override
	public List<ImportableMenu> getImportableMenus() throws IOException {
		List<ImportableMenu> menus = new ArrayList<ImportableMenu>();
		// Every classpath entry with this path contributes a candidate, so several jars can each
		// offer a menu.
		Enumeration<URL> urls = this.getClass().getClassLoader().getResources("WEB-INF/etc/menu.bootstrap.xml");
		while (urls.hasMoreElements()) {
			ImportableMenu m = new ImportableMenu(urls.nextElement());
			// Menus whose root has no children are left out.
			if (!m.getMenu().getChildren().isEmpty()) {
				menus.add(m);
				}
			}
		return menus;
		}


	@Override
	public void importItem(String res, String path) throws TransformerError, IOException, NoSuchObjectException {
		// Both checks must pass before the URL is opened; otherwise a SecurityException is thrown.
		// Example: "jar:file:/lib/x.jar!/WEB-INF/etc/menu.bootstrap.xml" passes.
		if (!res.endsWith("etc/menu.bootstrap.xml")) {
			throw new SecurityException("bad resource: " + res);
			}
		if (!res.startsWith("jar:file")) {
			throw new SecurityException("bad resource: " + res);
			}
		URL resURL = new URL(res);
		MenuItemImpl loaded = (MenuItemImpl) new ClassTransformer(MenuItemImpl.class).from(resURL);
		MenuItem menu = this.getMenu();
		if (path == null || path.length() == 0) {
			merge(menu, loaded.getChildren());
			}
		else {
			//merge only the fragment at the given path
			MenuItem fragment = loaded.getChildByPath(path);
			MenuItem target;
			try {
				target = menu.getChildByPath(path);
				}
			catch (NoSuchObjectException e) { //here we go back to the base item
				target = menu;
				}
			merge(target, fragment.getChildren());
			}
		}

	}
