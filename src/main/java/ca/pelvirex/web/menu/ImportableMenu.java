/*
 * Holds a menu tree parsed in the constructor through ClassTransformer as a MenuItemImpl, together
 * with the URL it came from; parse and read errors surface from the constructor.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;

import java.io.IOException;
import java.net.URL;

public class ImportableMenu {

	private final URL resource;
	private final MenuItemImpl menu;

	public ImportableMenu(URL resource) throws TransformerError, IOException {
		this.resource = resource;
		menu = (MenuItemImpl) new ClassTransformer(MenuItemImpl.class)
				.from(resource);
	}

	public URL getResource() {
		return resource;
	}

	public MenuItem getMenu() {
		return menu;
	}

}
