/*
 * Represents one node of a navigation menu tree. Each item holds its own link data, a list of
 * child items and a reference to its parent, and keeps a slash-separated absolute path built from
 * its ancestors' names. Persistent edits such as addChild, moveUp and moveDown write changed items
 * through Repo.update and then call Menu.flush, while the addDynamicChild methods change memory
 * only. resolve turns the stored tree into a per-request copy, filtered by enabled state and the
 * current user's permissions, and expands plugin items as it goes. Image names are derived lazily
 * from the href and cached in the image and imageSelected fields.
 */
package ca.pelvirex.web.menu;

import ca.pelvirex.java.annotations.Dependent;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class MenuItemImpl implements MenuItem {
	private static final long serialVersionUID = 16l;
	
	private static final Logger log = Logger.getLogger(MenuItemImpl.class);
	
	/** Absolute path of this item */
	@StringLength(512)
	private String path;
	
	/**
	 * The last segment of path; setName keeps the two in step.
	 */
	@StringLength(128)
	@GetMethod("getName")
	@SetMethod("setName")
	private String name;
	
	/**
	 * Stored inverted: enabled() and setEnabled flip it, and resolve leaves out any child where it
	 * is true.
	 */
	@XMLNodeType("attribute")
	private boolean disabled=false;
	
	/**
	 * Set only through setParent when the item is added to a parent's children; select walks it up
	 * to the root.
	 */
	@JoinedFrom("children")
	@XMLIgnore
	private MenuItemImpl parent;
	
	@StringLength(512)
	@SetMethod("setHREF")
	private String href;
	
	@StringLength(32)
	private String target;
	
	@StringLength(512)
	@SetMethod("setOnClick")
	private String onClick;
	
	
	@StringLength(512)
	private String description;
	
	@StringLength(512)
	String permission;
	
	/**
	 * When set, resolve does not copy this item but constructs this plugin class and adds whatever
	 * items it generates instead.
	 */
	private Class<? extends MenuPlugin> plugin;
	
	@StringLength(15)
	private String hotkey;
	
	@JSQLFieldMapping.JSQLIgnore
	@GetMethod("getImage")
	@StringLength(128)
	private String image=null;
	@JSQLFieldMapping.JSQLIgnore
	@GetMethod("getImageSelected")
	@StringLength(128)
	private String imageSelected=null;
	
	/**
	 * Position among siblings. Items added through addChild or addDynamicChild get the new list
	 * size, so positions start at 1; getChildByPos, moveUp, moveDown and resolve go by this value,
	 * not by list order.
	 */
	public int pos;
	
	/**
	 * hasNew reports true when any descendant has this left false.
	 */
	public boolean canned=false;
	
	@Required @Dependent
	protected List<MenuItemImpl> children = new ArrayList<MenuItemImpl>();
	
	@XMLNodeType("attribute")
	@JSQLFieldMapping.JSQLIgnore
	private boolean selected=false;
	
	/**
	 * Filled by addClassName; never persisted and not carried into resolved copies.
	 */
	@JSQLFieldMapping.JSQLIgnore
	private final List<String> classNames = new ArrayList<String>();

	
	/** Constructor for reflection */
	protected MenuItemImpl(){
		//Empty protected constructor
	}
	
	public MenuItemImpl(String name, String description, String href){
		this(name,description,href,null);
	}
	
	public MenuItemImpl(String name, String description, String href, String onClick){
		this.name = name;
		this.description = description;
		this.href = href;
		this.onClick = onClick;
	}
	
	/**
	 * Copies only the display fields and pos; children, parent, path, permission, plugin, disabled
	 * and image stay at their defaults, and resolve fills the copy's children itself.
	 */
	private MenuItemImpl(MenuItemImpl toCopy) {
		this();
		this.name = toCopy.name;
		this.description = toCopy.description;
		this.href = toCopy.href;
		this.onClick=toCopy.onClick;
		this.hotkey=toCopy.hotkey;
		this.target=toCopy.target;
		this.pos=toCopy.pos;
	}

	@Override
	public boolean enabled(){
		return !disabled;
	}
	
	private String getImage(){
		
		// Derivation runs only when no image is set and href is a relative link. /admin/users.page
		// gives /admin/users.png, /admin/ gives /admin/index.png and / gives /index.png; the
		// selected variant inserts _sel before the extension, as in /admin/users_sel.png.
		if(this.image==null){
			if(href!=null && !href.contains("://")){
				String timg = null;
				String fileName = new File(href).getName();
				if(fileName.contains(".")){
					// The last dot of the whole href lies inside the file name, since that name
					// was just found to contain one.
					int pos = href.lastIndexOf(".");
					timg = href.substring(0,pos)+".png";
				} else {
					timg = href;
					if(timg.equals("/")){
						timg="";
					}
					while(timg.endsWith("/")){
						timg = timg.substring(0,timg.length()-1);
					}
					timg+="/index.png";
				}
				this.image=timg;
			}
			if(this.image!=null){
				String imageName = new File(this.image).getName();
				int pos = imageName.indexOf(".");
				int pos2 = this.image.lastIndexOf("/");
				String prefix = imageName.substring(0, pos);
				if(pos2!=-1){
					prefix=this.image.substring(0,pos2)+"/"+prefix;
				}
				imageSelected=prefix+"_sel"+imageName.substring(pos);
			}
		}
		
		if(this.image==null){
			return null;
		}
		
		// Looks under the servlet's HTML base first, then under the html/ resource folder. If both
		// miss, a warning is logged and null returned, but the derived name stays cached in the
		// field.
		URL info = ResourceManager.getResource(ServletRunner.htmlBase()+"/"+image);
		if(info==null){
			info = ResourceManager.getResource("html/"+image);
		}
		
		if(info==null){
			log.warn("For menu item: "+getAbsolutePath()+" could not find image: "+image);
			return null;
		}
		
		return this.image;
	}
	
	private String getImageSelected(){
		if(this.image==null){
			getImage();
		}
		// Unlike getImage, this checks for the selected image as a file in a local html directory
		// rather than through ResourceManager.
		return this.imageSelected==null?null:new File("html", this.imageSelected).exists()?this.imageSelected:null;
	}
	
	private void setHREF(String href){
		this.href=href;
		// Clearing image makes the next getImage derive both names again from the new href.
		this.image=null;
	}
	
	public void setOnClick(String onClick){
		this.onClick=onClick;
		this.image=null;
	}

	@Override
	public String getPermission() {
		return this.permission;
	}

	/**
	 * Renames the last segment of the path to match the new name, and the paths of the items below
	 * it with it. The root name "/" leaves the path alone.
	 */
	public void setName(String name){
		// Renaming /admin to staff makes the path /staff. The loop then sets each child's path to
		// /staff/users and so on, and the recursive call repeats this for the grandchildren.
		if(!name.equals("/") && path!=null){
			int pos = path.lastIndexOf("/");
			if(pos==-1){
				log.warn("Expected / in path: "+path);
			} else {
				path=path.substring(0,pos+1)+name;
				for(MenuItemImpl child : children){
					child.path=path+"/"+child.name;
					child.setName(child.name);
				}
			}
		}
		this.name=name;
	}

	@Override
	public List getChildren(){
		return children;
	}

	@Override
	public MenuItem getParent(){
		return this.parent;
	}

	@Override
	public void addChild(MenuItem item){
		// The item is added before setParent runs, so setParent's size-based pos already counts
		// it; the assignment after it gives the same value.
		this.children.add((MenuItemImpl)item);
		((MenuItemImpl)item).setParent(this);
		((MenuItemImpl)item).pos=this.children.size();
		
		// Only the child is written to the repository, not this parent.
		Repo.update(item);
		
		Menu.flush();
	}
	
	/**
	 * Links the item like addChild but writes nothing to the repository and does not flush the
	 * menu; resolve builds its per-request copies this way.
	 */
	public void addDynamicChild(MenuItem item){
		this.children.add((MenuItemImpl)item);
		((MenuItemImpl)item).setParent(this);
		((MenuItemImpl)item).pos=this.children.size();
	}
	
	public MenuItem addDynamicChild(String name, String desc, String href){
		MenuItem item = new MenuItemImpl(name, desc, href);
		this.addDynamicChild(item);
		return item;
	}

	/**
	 * Example: parent "/admin" and name "users" give "/admin/users"; under the root "/" it is
	 * "/users".
	 */
	private void setParent(MenuItemImpl parent){
				
		this.parent=parent;
		String parentPath = parent.getAbsolutePath();
		if(parentPath!=null) {
			path=(parentPath.endsWith("/")?"":parentPath)+"/"+name;
		}
		
		this.pos = parent.getChildren().size();
	}

	@Override
	public void removeChild(MenuItem item){
		// Removes the item from this in-memory list only; its parent and path fields are left as
		// they were, and nothing is written to the repository here.
		if(this.children!=null){
			this.children.remove(item);
		}
		
		Menu.flush();
	}

	@Override
	public String getAbsolutePath(){
		// A missing path is set to "/" and stored, so an item with no recorded path reports itself
		// as the root.
		if(this.path==null){
			this.path="/";
		}
	
		return this.path;
	}

	@Override
	public String getDescription(){
		return description;
	}

	@Override
	public String getHREF(){
		return this.href;
	}


	@Override
	public int getPosition(){
		return this.pos;
	}
	
	/**
	 * Matches each child's stored pos, not its list index. Returns null if nothing matches,
	 * including when there are no children.
	 */
	@Override
	public MenuItem getChildByPos(int pos){
		
		List<MenuItem> children = this.getChildren();
		
		for(MenuItem menuItem : children){
			if(menuItem.getPosition()==pos){
				return menuItem;
			}
		}
		
		return null;
	}

	@Override
	public MenuItem getChildByPath(String absolutePath) throws NoSuchObjectException{
		
		// Leading slashes are stripped, the first segment is looked up by name, and the rest is
		// resolved from that child: /admin/users finds child admin, then its child users. A
		// segment that is not found throws NoSuchObjectException.
		if(absolutePath==null){
			absolutePath="/";
		}
		while(absolutePath.startsWith("/")){
			absolutePath = absolutePath.substring(1);
		}
		
		int pos = absolutePath.indexOf("/");
		if(pos==-1){
			return getChildByName(absolutePath);
		}
		
		String next = absolutePath.substring(0,pos);
		String rest = absolutePath.substring(pos+1);
		
		MenuItem parent = getChildByName(next);
		
		return parent.getChildByPath(rest);
	}

	@Override
	public MenuItem getChildByName(String name) throws NoSuchObjectException{
		
		// Returns the first child whose name is exactly equal, so among duplicate names the later
		// ones are never found.
		for(Object o : getChildren()){
			MenuItem curr = (MenuItem)o;
			if(curr.getName().equals(name)){
				return curr;
			}
		}
		throw new NoSuchObjectException("No such menu item named: "+name);
	}
	
	public List getChildrenDirectly(){
		return this.children;
	}
	
	@Override
	public String toString(){
		return name + " path:"+path+" parent:"+(parent!=null?parent.getAbsolutePath():"none");
	}

	public boolean hasNew(){
		// Depth-first over all descendants, stopping at the first one with canned false.
		for(MenuItemImpl child : children){
			if(!child.canned){
				return true;
			}
			if(child.hasNew()){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public MenuItem addChild(String name, String desc, String href){
		MenuItem item = new MenuItemImpl(name, desc, href);
		this.addChild(item);
		return item;
	}

	@Override
	public void moveUp(){
		// This code allows the position to be decremented one at a time
		if(pos>0){
			// Swaps pos with the sibling one place lower, so items at 2 and 3 become 3 and 2, and
			// writes both. Nothing changes when no sibling holds pos-1.
			MenuItemImpl item = (MenuItemImpl) getParent().getChildByPos(pos-1);
			if(item!=null){
				item.pos=this.pos;
				Repo.update(item);
				pos--;
				Repo.update(this);
				
				Menu.flush();
			}
		}
		
	}

	@Override
	public void moveDown(){
		// This code allows the position to be increased one at a time
		MenuItemImpl item = (MenuItemImpl) getParent().getChildByPos(pos+1);
		// Mirrors moveUp: swaps pos with the sibling holding pos+1 and writes both. When no such
		// sibling exists, nothing changes.
		if(item!=null){
			item.pos=this.pos;
			Repo.update(item);
			pos++;
			Repo.update(this);
			
			Menu.flush();
		}
	}

	@Override
	public void removeSelf(){
		getParent().removeChild(this);
		Menu.flush();
	}

	@Override
	public String getOnClick(){
		return this.onClick;
	}

	public void setEnabled(boolean enabled){
		this.disabled=!enabled;
	}

	/**
	 * Builds a per-request copy of this item. Children are ordered by pos, and clashing positions
	 * are bumped upward: two children at 2 become 2 and 3. Disabled children and those the
	 * current user lacks permission for are dropped. A plugin child is replaced by that plugin's
	 * generated items; other children are resolved recursively. The copy's children are renumbered
	 * 1..n.
	 */
	@Override
	public MenuItem resolve(){
			
		final MenuItemImpl copy = new MenuItemImpl(this);
		Map<Integer,MenuItemImpl> orderedChildren = new TreeMap<Integer,MenuItemImpl>();
		
		for(MenuItemImpl child : children){
				
			// A clashing child's pos is bumped until a free key turns up, and each new value is
			// written through Repo.update, so resolving also changes stored positions.
			for(MenuItemImpl t=orderedChildren.get(child.pos);t!=null;t=orderedChildren.get(child.pos)){
				child.pos++;
				Repo.update(child);
			}
			orderedChildren.put(child.pos, child);
		}
		
			
		// The TreeMap yields children in ascending pos order.
		for(MenuItemImpl child : orderedChildren.values()) {
			
			if(child.disabled){
				continue;
			}
			if(child.permission!=null){
				if(!Security.currentUser().hasPermission(child.permission)){
					continue;
				}
			}
			
			if(child.plugin!=null){
				try {
					// The plugin child itself is not added; its generated items are appended to
					// the copy and take the next positions. Any Throwable is logged and only that
					// plugin's items are skipped, while the rest of the menu is still built.
					MenuPlugin plug = ReflectionCache.getCache(child.plugin).construct();
					String requestedURI=RequestHandlerThread.getRequest().getRequestURI();
					List<MenuItem> toAdd = plug.generate(copy,requestedURI);
					if(toAdd!=null && !toAdd.isEmpty()){
						for(MenuItem toAddCurr : toAdd) {
							copy.addDynamicChild(toAddCurr);
						}
					}
				} catch(Throwable t){
					log.warn("Error generating from menu plugin at path: "+child.getAbsolutePath()+".  Not including results.",t);
				}
				
			} else {
				// Non-plugin children are resolved recursively, so the same filtering applies at
				// every depth.
				MenuItemImpl copyChild = (MenuItemImpl) child.resolve();
				copy.addDynamicChild(copyChild);
			}
			
		}
		
		return copy;
	}
	
	private void removeByName(List<MenuItemImpl> items, String name){
		for(MenuItemImpl curr : items){
			if(curr.getName().equals(name)){
				items.remove(curr);
				break;
			}
		}
	}

	@Override
	public void select(){
		// Marks this item and every ancestor up to the root as selected.
		this.selected=true;
		if(this.parent!=null){
			this.parent.select();
		}
	}

	@Override
	public String getHotkey(){
		return this.hotkey;
	}

	public MenuItem setHotkey(String hotkey){
		this.hotkey = hotkey;
		return this;
	}
	public void addClassName(String cn){
		this.classNames.add(cn);
	}
	@Override
	public String getName(){
		return name;
	}

	public void setImage(String image){
		this.image = image;
	}
	
	public void setImageSelected(String image){
		this.imageSelected = image;
	}

	public void setSelected(){
		this.selected=true;
	}
}
