/*
 * Contract that produces a list of menu items from a menu item and a path string.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.java.annotations.Register;

import java.util.List;

@Register
public interface MenuPlugin {
	public List<MenuItem> generate(MenuItem menu, String path);
	}
