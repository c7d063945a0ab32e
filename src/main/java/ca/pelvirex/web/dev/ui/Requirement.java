package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

/**
 * Represents a 'requirement' for use of a UI item 
 * (Component, UIPackage).
 * 
 * <p>Note that each UI object can declare multiple requirements.
 * In effect, a requirement is like an 'import' statement in Java
 * or a 'require' in javascript, but extended to support other 
 * resources like services and other packages.
 */
public class Requirement {
	public static enum Type {
		JS,
		CSS,
		Service,
		Package,
	}
	
	/**
	 * This is transient, so after XML parsing it stays null until addRequire sets it.
	 */
	transient UIPackageObject container;
	
	@XMLNodeType("attribute")
	private Type reqType;
	
	@XMLNodeType("attribute")
	private String name;

	@XMLNodeType("attribute")
	private String pretty;

	@XMLNodeType("attribute")
	private String display;
	
	/**
	 * Empty constructor, required for XML parsing.
	 */
	protected Requirement(){
	
	}
	
	/**
	 * The container is needed by getFullName to qualify short Package names.
	 */
	Requirement(UIPackageObject container, String name, Type type) {
		this.container  = container;
		this.name       = name;
		this.reqType    = type;
	}
	
	public String getName(){
		return name;
	}
	
	public Type getType(){
		return reqType;
	}
	public String getPretty(){
		return pretty;
	}
	public void setPretty(String pretty){
		this.pretty = pretty;
	}
	public String getDisplay(){
		return display;
	}
	public void setDisplay(String display){
		this.display = display;
	}
	
	/**
	 * Return the full resource name of the requirement,
	 * generated as:
	 * <ul>
	 * <li> Service requirement: 
	 * the name as is
	 * <li> Package requirement:
	 * the name if it contains a '.', otherwise the name prefixed
	 * with the containing package name e.g. 'pelvirex.ca.sub'
	 * <li> JS / CSS requirement:
	 * the name if it is a URL or an absolute path, otherwise
	 * the name under '/_lib/'
	 * </ul>
	 * 
	 * @return full name of the requirement
	 */
	public String getFullName(){
		// Service and Package names are resolved before the JS/CSS path rules and never get the
		// '/_lib/' prefix.
		if( this.reqType == Type.Service ) {
			return this.name;
			
		} else if( this.reqType == Type.Package ) {
			// support package.suffix as name e.g. com.lib
			if( name.contains(".") )
				return name;
			// otherwise assume is within the same parent package
			
			UIPackage pkg = 
					(this.container instanceof UIPackage) 
					? (UIPackage)this.container
					: ((Component)this.container).uiPackage;
			// The container must be a UIPackage or a Component with uiPackage set, because only
			// these two casts are tried.
			return pkg.getName() + "." + getName();

		} else {
			
			// if reference within a domain, return as is e.g. http://maps.google.com/maps
			if( name.contains("://") ) 
				return this.name;

			// if reference from the _lib path return as is
			if( name.startsWith("/") )
				return this.name;
			
			// assumes _lib is at context root level
			return "/_lib/" + this.name;
		}
	}
}
