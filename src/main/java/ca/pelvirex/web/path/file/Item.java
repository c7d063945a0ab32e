/*
 * Holds one file or directory entry, with metadata copied at construction, and renders it as an
 * HTML table row for the hardcoded listing.
 */
package ca.pelvirex.web.path.file;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.web.path.page.PagePathHandler;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

public class Item {

	public static final Logger log = Logger.getLogger(Item.class);

	@StringLength(256)
    protected String name;

	private String absolutePath;

	private long length;

	private Boolean directory = false;

	private long modified;

	protected String path;

	/**
	 * Leading slashes are stripped, so "/docs/a.txt" is stored as "docs/a.txt".
	 */
	public Item(String path, File dir) {
		while(path.startsWith("/")) path = path.substring(1);
		this.path = path;
		modified = dir.lastModified();
		name = dir.getName();
		absolutePath = dir.getAbsolutePath();
		length = dir.length();
		directory = dir.isDirectory();
	}

	protected Item() {
	}

	public Item(String path) {
		this.path = path;
		if(path == null) log.debug("here");
		name = new File(path).getName();
	}

	@Override
	public String toString() {
		// Files that PagePathHandler claims get a link on the stored path. Directories get an
		// absolute "/"+path link with a trailing slash, and other files show only their name, size
		// and date.
		if(PagePathHandler.handlesFile(name)) {
			return "<tr><td><a href=\""
			+ path
			+ "\">"
			+ name
			+ "</a></td><td colspan=\"3\">&#160;</td></tr>";
		}
		else {
			String link;
			if(directory != null && directory)
				link = "<a href=\"/"+path+"\">"+name+"/</a>";
			else link = name;
			return "<tr><td>" + link + "</td><td>"
			+ TextUtil.lengthToString(length) + "</td>"
			+ "<td>" + new Date(modified) + "</td></tr>";
			}
	}
}
