package ca.pelvirex.web.menu;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.repository.NoSuchObjectException;

import java.util.List;

/**
 * An item in the menu.
 */
@Register
public interface MenuItem {

	/**
	 * The non-unique name displayed in the list.
	 * 
	 * @return
	 */
	String getName();

	/**
	 * The description.
	 * 
	 * @return
	 */
	String getDescription();

	/**
	 * If this points to a page, the path of the page.
	 * 
	 * @return
	 */
	String getHREF();

	/**
	 * get the absolute path.
	 * 
	 * @return
	 */
	public String getAbsolutePath();

	/**
	 * JavaScript to run onclick.
	 * 
	 * @return
	 */
	public String getOnClick();

	/**
	 * The parent menu item.
	 * 
	 * @return
	 */
	public MenuItem getParent();

	/**
	 * The children of this menu item.
	 * 
	 * @return
	 */
	public List<MenuItem> getChildren();

	/**
	 * Delete a child item.
	 * 
	 * @param child
	 */
	public void removeChild(MenuItem child);

	/**
	 * Get a child item by position.
	 * 
	 * @param pos
	 * @return
	 */
	public MenuItem getChildByPos(int pos);

	/**
	 * Get a child item by path.
	 * 
	 * @param path
	 * @return
	 * @throws NoSuchObjectException
	 */
	public MenuItem getChildByPath(String path) throws NoSuchObjectException;

	/**
	 * Get a child by name.
	 * 
	 * @param name
	 * @return
	 * @throws NoSuchObjectException
	 */
	public MenuItem getChildByName(String name) throws NoSuchObjectException;

	/**
	 * Add a child item.
	 * 
	 * @param newItem
	 */
	public void addChild(MenuItem newItem);

	/**
	 * Create a child item.
	 * 
	 * @param name
	 * @param description
	 * @param path
	 * @return
	 */
	public MenuItem addChild(String name, String description, String path);

	/**
	 * The position this item resides at relative to it's sibblings.
	 * 
	 * @return
	 */
	public int getPosition();

	/**
	 * Move the item up in its list.
	 */
	public void moveUp();

	/**
	 * Move the item down in its list.
	 */
	public void moveDown();

	/**
	 * The permission that is needed to use the item.
	 * 
	 * @return
	 */
	public String getPermission();

	/**
	 * Whether the item is enabled.
	 * 
	 * @return
	 */
	public boolean enabled();

	/**
	 * Remove this node from the menu.
	 */
	public void removeSelf();

	/**
	 * Resolve the menu item.
	 * 
	 * @return
	 */
	public MenuItem resolve();

	/**
	 * Get the hot key.
	 * 
	 * @return
	 */
	public String getHotkey();

	/**
	 * Select the item.
	 */
	public void select();

}
