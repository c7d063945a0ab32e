/*
 * Describes one file or example directory of a UI package or component. The name is its path
 * relative to the package directory, and the type comes from its file name. Resources built from
 * disk may also pick up a rendered HTML page under _dynamic. Those built from jsdoc data carry a
 * description instead. getFullName reads the owning package through container, so container must
 * be set first, which addResource does.
 */
package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.log.LogManager;

import java.io.File;

import org.apache.log4j.Logger;

public class Resource {
	@SuppressWarnings("unused")
	private static final Logger log = LogManager.declareLogger();
	
	public static enum Type {
		Example,
		JSObject,
		JSFile,
		CSSFile,
		File,
		JSGlobals,
	}
	
	transient UIPackageObject container;
	
	@XMLNodeType("attribute")
	private String name;
	
	@XMLNodeType("attribute")
	private String display;
	
	@XMLNodeType("attribute")
	private Type resType;
	
	@XMLNodeType("attribute")
	private String pretty;
	
	private String description;
	
	protected Resource(){
		
	}
	
	Resource(UIPackageObject container, File resFile) {
		this.container = container;
		File baseDir = container.getPackageDir();
		// The +1 skips the path separator, so base /a/pkg and file /a/pkg/comp/x.js give the name
		// comp/x.js.
		this.name = resFile.getAbsolutePath().substring((baseDir.getAbsolutePath().length() + 1));
		this.display = resFile.getName();
		
		// match file names case-insensitively
		String upName = resFile.getName().toUpperCase();
		// Only a directory becomes Example. A file named example with no known extension falls
		// through to File.
		if( resFile.isDirectory() && upName.equals("EXAMPLE") ) {
			this.resType = Type.Example;
		} else if(upName.endsWith(".JS")) {
			this.resType = Type.JSFile;
		} else if(upName.endsWith(".CSS")) {
			this.resType = Type.CSSFile;
		} else {
			this.resType = Type.File;
		}
		
		File dynDir = new File(baseDir,"_dynamic");
		if(dynDir.exists()){
			// For the name comp/x.js this looks for _dynamic/comp/x.js.html and stores that path
			// relative to the package directory.
			File prettyFile = new File(dynDir,this.name + ".html");	
			if(prettyFile.exists()){
				pretty = prettyFile.getAbsolutePath().substring((baseDir.getAbsolutePath().length() + 1));
			}
		}
	}

	/**
	 * Leaves container and pretty unset. container gets its value once the resource is passed to
	 * addResource.
	 */
	Resource(String name, Type resType, String desc) {
		this.name = name;
		this.resType = resType;
		this.display = new File(name).getName();
		this.description = desc;
	}
	
	public String getName(){
		return name;
	}
	public String getDisplay(){
		return display;
	}
	public String getPretty(){
		return pretty;
	}
	public Type getType(){
		return resType;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public String getFullName(){
		UIPackage pkg = 
			(container instanceof UIPackage) 
			? (UIPackage)container 
			: ((Component)container).uiPackage;
		// For example, package 'pelvirex.ca' and name 'comp/x.js' give '/_lib/pelvirex.ca/comp/x.js'.
		return "/_lib/" + pkg.getName() + "/" + getName();
	}
	public void setDisplay(String string) {
		this.display = string;
	}
	
	@Override
	public String toString() {
		return "Resource: " + this.name + " type: " + this.resType; 
	}
}
