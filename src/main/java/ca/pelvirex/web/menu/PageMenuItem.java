/*
 * A menu item subtype that adds nothing to MenuItemImpl and inherits all of its behaviour.
 */
package ca.pelvirex.web.menu;

public class PageMenuItem extends MenuItemImpl {
	
	}
