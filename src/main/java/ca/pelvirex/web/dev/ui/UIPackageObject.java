package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Base class for UI package objects, such as UIPackage and Component.
 */
abstract class UIPackageObject
{

	private static final Logger log = Logger.getLogger(UIPackageObject.class);

	/**
	 * Disk location containing all information which backs this
	 * object.
	 */
	transient File fromDir;

	@XMLNodeType("attribute")
	@StringLength(10)
	@Description("Name (same as containing folder)")
	private String name;

	@Description("Short description")
	private String description;

	@Description("Resources for this item - AUTO-GENERATED")
	@GetMethod("getResources")
	@AddMethod("addResource")
	private List<Resource> resources;

	/**
	 * Keys are 'name:Type' in a sorted map. One name can appear once per type, and getResources
	 * follows key order.
	 */
	protected transient Map<String, Resource> resourceByKey;

	@Description("Requirements for use, these will be included when referenced")
	@AddMethod("addRequire")
	private final List<Requirement> requires = new ArrayList<Requirement>();

	@Description("Summary, first paragraph extracted from summary.html")
	private SummaryPrefix summary;
	
	/**
	 * So can be loaded via XML parser.
	 */
	protected UIPackageObject()
	{
		super();
		// The map must exist before the XML loader calls addResource.
		resourceByKey = new TreeMap<String, Resource>();
	}

	/**
	 * Create directly from files in a folder, 
	 * see the 'refresh()' 
	 * 
	 * @param fromDir
	 */
	public UIPackageObject(File fromDir)
	{
		super();
		this.fromDir = fromDir;
		resourceByKey = new TreeMap<String, Resource>();
		// The name always equals the folder name for objects built from disk.
		this.name = fromDir.getName();
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public List<Requirement> getRequirements()
	{
		return this.requires;
	}

	public List<Resource> getResources()
	{
		return new ArrayList<Resource>(resourceByKey.values());
	}

	public void addResource(Resource res)
	{
		resourceByKey.put(res.getName() + ":" + res.getType(), res);
		res.container = this;
	}

	public Resource getResource(String name, Resource.Type resType)
	{
		return resourceByKey.get(name + ":" + resType);
	}

	public SummaryPrefix getSummary()
	{
		return summary;
	}

	/**
	 * "Refresh" this UIPackageObject from disk.
	 * 
	 * <p>Resources are rebuilt from the backing directory and the
	 * summary is re-extracted from summary.html.
	 */
	public void refresh()
	{
		// Cleared first, so resources whose files are gone disappear.
		this.resourceByKey.clear();
		if(this.fromDir.getName().equals("pelvirex.ca"))
			log.debug("break");
		refreshDir(fromDir);
		// Reset so that a missing, empty or unparsable summary.html leaves null.
		summary = null;
		File summaryFile = new File(fromDir, "summary.html");
		if (summaryFile.exists())
			try
			{
				summary = SummaryPrefix.extractPrefix(summaryFile);
			}
			catch (Exception e)
			{
				log.warn("Could not extract summary info from: " + summaryFile.getAbsolutePath(), e);
			}
	}

	/**
	 * Subdirectories of currDir are scanned first. Example folders become resources, and others go
	 * to onRefreshDirectory, recursing only when it returns true. Files are then taken from
	 * currDir.
	 */
	protected void refreshDir(File currDir){
		
		if(currDir == null) {
			log.warn("Unexpected null dir");
			return;
		}
		File[] files = currDir.listFiles();
		if(files==null){
			log.warn("Unexpected bad dir: " + currDir.getAbsolutePath());
			return;
		}
		for(File curr: files)
		{
			// _dynamic holds generated output such as pretty pages and jsdoc, so it is never
			// scanned.
			if ( curr.isDirectory() && !curr.getName().equals("_dynamic") )
			{
				if ( curr.getName().equalsIgnoreCase("example") )
				{
					Resource res = new Resource(this, curr);
					addResource(res);
				}
				else if ( onRefreshDirectory(curr) )
				{
					// recursion on new directory
					refreshDir(curr);
				}
			}
		}	    
		for (File curr : currDir.listFiles())
		{
			if ( curr.isFile() )
			{
				Resource res = createResource(curr);
				if ( res != null )
					addResource(res);
			}
		}
	}
	
	/**
	 * By default there is no descent into subdirectories.
	 */
	protected boolean onRefreshDirectory(File currDir)
	{
		return false;
	}

	public void addRequire(Requirement req)
	{
		requires.add(req);
		req.container = this;
	}

	/**
	 * Returns null for entries that are not listed: directories, names ending in '~', dot files,
	 * summary.html and index.html.
	 */
	protected Resource createResource(File createFor)
	{

		if ( createFor.isDirectory() )
		{
			return null;
		}

		if ( createFor.getName().endsWith("~") )
		{
			return null;
		}

		if ( createFor.getName().startsWith(".") )
		{
			return null;
		}

		if ( createFor.getName().equals("summary.html") )
		{
			return null;
		}

		if ( createFor.getName().equals("index.html") )
		{
			return null;
		}

		return new Resource(this, createFor);
	}
	
	/**
	 * Component overrides this to return its package's folder.
	 */
	public File getPackageDir()
	{
		return this.fromDir;
	}
}
