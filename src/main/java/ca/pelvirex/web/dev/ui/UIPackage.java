/*
 * Models a UI package loaded from package.xml or scanned from its directory, where each
 * subdirectory becomes a Component. refresh drops components whose directories are gone and
 * refreshes the rest. It then rebuilds the package's own resources, which also adds components for
 * new subdirectories, and finally merges in resources described by generated jsdoc files. save
 * writes the current state back to package.xml through ClassTransformer. Components and resources
 * refer back to this package, which is how their full names and package directory are resolved.
 */
package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The entry point for each UI Package.
 * 
 * <p>Package definition files are XML (package.xml), read and written
 * with ClassTransformer.
 */
public class UIPackage extends UIPackageObject {

	private static final Logger log = LogManager.declareLogger();
	
	@Description("Authors of package (html is valid)")
	private final List<String> authors = new ArrayList<String>();
	
	@StringLength(10)
	@Description("URL for home page of package")
	private String url;
	
	@Description("Version of package")
	@StringLength(10)
	private String version;
	
	@Description("Components of this package (initially auto generated, but can be customized)")
	@GetMethod("getComponents")
	@AddMethod("addComponent")
	private List<Component> components; 
	
	/**
	 * Holds components by name in sorted order, so getComponents returns them alphabetically as a
	 * fresh list.
	 */
	private transient Map<String,Component> componentByName = new TreeMap<String,Component>(); 
	
	public transient String src;
	
	protected UIPackage(){
		
	}
	
	public UIPackage(File pkgDir) {
		super(pkgDir);
	}
	
	public List<Component> getComponents(){
		return new ArrayList<Component>(componentByName.values());
	}
	
	/**
	 * Takes in components parsed from XML and points each one at this package and at the
	 * subdirectory with its name. A component with the same name replaces the old one.
	 */
	public void addComponent(Component comp) {
		comp.uiPackage = this;
		comp.fromDir = new File(fromDir,comp.getName());
		this.componentByName.put(comp.getName(), comp);
	}
	
	public Component getComponent(String compName) {
		return componentByName.get(compName);
	}
	
	
	@Override
	public void refresh() {
		
		// refresh components from disk, dropping those whose directory is gone
		for(Component comp: getComponents()){
			File compDir = new File(this.fromDir,comp.getName());
			if(!compDir.exists()) {
				this.componentByName.remove(comp.getName());
				continue;
			}
			comp.fromDir = compDir;
			comp.refresh();
		}
		
		// Must come after the component loop and before the jsdoc merge. It clears and rebuilds
		// this package's resources, so jsdoc entries added earlier would be lost.
		super.refresh();
		
		mergeJSDOCResources();
	}
	
	/**
	 * Called for every sub directory of the package, a sub 
	 * Component will be created as needed.
	 * 
	 */
	@Override
	protected boolean onRefreshDirectory(File currDir) {
		if(!componentByName.containsKey(currDir.getName()))
			addComponent(currDir.getName());
		// Returning false stops the package scan from going down into component directories. Each
		// component scans its own directory.
		return false;
	}
	
	private void mergeJSDOCResources() {
		// get jsdoc resources
		File jsdocObjectsFile = new File(this.fromDir,"_dynamic/jsdoc/objects.xml");
		if(jsdocObjectsFile.exists()){
			Document doc;
			try {
				doc = XMLUtil.loadDocument(jsdocObjectsFile);
			} catch (Exception e) {
				log.error("Error parsing jsdoc objects file: " + jsdocObjectsFile.getAbsolutePath(),e);
				return;
			}
			NodeList items = doc.getElementsByTagName("item");
			for(int i=0;i<items.getLength();i++){
				Element curr = (Element)items.item(i);
				String name = curr.getAttribute("name");
				// A missing attribute reads as an empty string, so valueOf fails and the type
				// falls back to File with a warning.
				String typeName = curr.getAttribute("res-type");
				Resource.Type resType;
				try {
					resType = Resource.Type.valueOf(typeName);
				} catch (IllegalArgumentException e) {
					resType = null;
				}
				if( resType == null ) {
					log.warn("No type for: " + typeName + " as loaded from: " + jsdocObjectsFile.getAbsolutePath() + " valid types: " + TextUtil.arrayToString(Resource.Type.values()) );
					resType = Resource.Type.File;
				}
				String compName = curr.getAttribute("component");
				String desc = null;
				NodeList descs = curr.getElementsByTagName("description");
				// An empty description element has no child and leaves desc null.
				if(descs.getLength()>0 && descs.item(0).getFirstChild() != null) {
					desc = descs.item(0).getFirstChild().getNodeValue();
				}
				Component comp;
				Resource res;
				// Items with no component attribute are attached to the package itself.
				if(compName != null && compName.length() > 0) {
					comp = this.getComponent(compName);
					if(comp == null) {
						log.warn("Unexpected.  No component with name: " + compName + "... but all components should already exist.");
						comp = addComponent(compName);
					}
				
					// see if resource exists, add if not otherwise update description
					res = comp.getResource(name, resType);
					// An existing resource keeps its identity only when there is a description to
					// set. Otherwise a new Resource is stored under the same name:type key.
					if(res != null && desc != null) {
						res.setDescription(desc);
					} else {
						res = new Resource(name,resType,desc);
						comp.addResource(res);
					}
				} else {
					res = getResource(name, resType);
					if(res != null && desc != null) {
						res.setDescription(desc);
					} else {
						res = new Resource(name,resType,desc);
						this.addResource(res);
					}
				}
				
			}
		}
		
		String globName = "_dynamic/jsdoc/symbols/_global_.html";
		File globalsFile = new File(this.fromDir,globName);
		if(globalsFile.exists()){
			// The name is the path relative to the package directory, so getFullName points at the
			// generated globals page under /_lib/.
			Resource res = new Resource(globName, Resource.Type.JSGlobals, "Global variables declared in this package.");
			res.setDisplay("JavaScript Global Variables");
			addResource(res);
		}
	}

	/**
	 * Unlike the public addComponent, this builds the component from disk and refreshes it before
	 * registering it.
	 */
	private Component addComponent(String name) {
		if(name.equals("autocomplete"))
			log.debug("break");
		Component comp = new Component(new File(this.fromDir,name));
		comp.uiPackage = this;
		comp.refresh();
		componentByName.put(comp.getName(), comp);
		return comp;
	}
	
	/**
	 * Round-trip check: load or build the package, print it as XML without type information, then
	 * parse that text back.
	 */
	public static void main(String[] args) {
		try {
			UIPackage pkg = UIPackageManager.get("pelvirex.ca");
			if(pkg != null) {
				pkg.refresh();
			} else {
				pkg = UIPackageManager.create(new File("html/_lib/pelvirex.ca"));
			}
			ClassTransformer xform = new ClassTransformer(pkg);
			xform.suppressTypes();
			String xmlStr = xform.toString();
			System.out.println(xmlStr);
			new ClassTransformer(UIPackage.class).from(xmlStr);
			System.out.println("can read back in");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Overwrites package.xml in the package directory.
	 */
	public File save() throws TransformerError, IOException {
		File outFile = new File(this.fromDir,"package.xml");
		new ClassTransformer(this).suppressTypes().to(outFile);
		return outFile;
	}
	
	@Override
	protected Resource createResource(File createFor){
		// package.xml is left out so the package's own definition file is not listed as a
		// resource.
		if(createFor.getName().equals("index.html"))
			return null;
		if(createFor.getName().equals("package.xml"))
			return null;
		return super.createResource(createFor);
	}
}
