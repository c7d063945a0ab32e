/*
 * Models a directory listing as an Item whose children are read once at construction from two
 * directories and kept sorted by name in a map. toString renders them as a whole HTML page, and
 * getFiles gives them as a list.
 */
package ca.pelvirex.web.path.file;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.web.servlet.ServletRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@MapTo.XMLMapTo("listing")
public class ItemContainer extends Item {
	
    private transient Map<String,Item> fileByName = new TreeMap<String,Item>();
    
    private String parent;
    
    @GetMethod("getFiles")
    @SetMethod("setFiles")
    private List<Item> files;
    
    protected ItemContainer() {
    }
    
    public ItemContainer(String path) {
        super(path);
        // The parent is the path up to its last slash: "/a/b" gives "/a", while "/a" gives an
        // empty string that becomes "/".
        if(!path.equals("/")) {
        	parent = path.substring(0,path.lastIndexOf("/"));
        }
        if(parent == null || parent.length() == 0)
        	parent = "/";
        // Entries from the HTML base and from "xsl/" are merged by name, so a name found in both
        // keeps the "xsl/" entry that is added second.
        File[] fileAry = new File(ServletRunner.htmlBase() + "/" + path).listFiles();
        addFiles(fileAry);
        fileAry = new File("xsl/" + path).listFiles();
        addFiles(fileAry);
    }

	/**
	 * A null array is ignored. A child path joins this listing's path and the name, so with path
	 * "/" the file "a.txt" becomes "//a.txt", which Item reduces to "a.txt".
	 */
	private void addFiles(File[] fileAry) {
		if(fileAry != null) {
		for(int i = 0; i < fileAry.length; i++) {
        	File curr = fileAry[i];
        	// The name CVS, names starting with a dot and names ending in "~" are skipped.
        	if(	!curr.getName().equals("CVS")
        			&& !curr.getName().endsWith("~")
        			&& !curr.getName().startsWith(".")
        	)
        		fileByName.put(curr.getName(), new Item(path + "/" + curr.getName(),curr));
        }
		}
	}
    
    public List<Item> getFiles() {
    	return new ArrayList<Item>(fileByName.values());
    }
    
    /**
     * Merges items into the existing entries by name rather than replacing them, and a later item
     * with the same name wins.
     */
    public void setFiles(List<Item> files) {
    	for(Item fileInfo : files) {
    		fileByName.put(fileInfo.name, fileInfo);
    	}
    }
    
    public void addItem(Item item) {
    	fileByName.put(item.name, item);
    }
    
    @Override
    public String toString() {
        String filesStr = "";
        Iterator<Item> it = fileByName.values().iterator();
        while(it.hasNext()) {
            Item curr = it.next();
            filesStr += curr.toString() + "\n";
        }
        return("<html><head><title>"+path+"</title></head><body>\n"
        		+"<h1>" + (parent == null ? "/" : "<a href=\""+
        				(parent.length()==0 ? "/"
        				: parent
        				)+"\">"+parent+"/</a>"+name)+"</h1>\n"
               +"<table width=\"50%\" border=\"0\">\n"
               + "<tr>"+
               (fileByName.isEmpty() ? "<td>No files</td>" : "<td><b>Name</b></td><td><b>Size</b></td><td><b>Modified</b></td>")
               + "</tr>\n"
               +filesStr+"</table></body></html>"
               );
    }
    

}
