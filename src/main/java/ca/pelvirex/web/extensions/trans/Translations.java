/*
 * Holds a page's translations for one language in two forms: a list of Translation entries, which
 * ClassTransformer reads and writes as XML, and an id-to-text map for lookup. load fills both from
 * the resource "var/lang/<page>.<lang>.lang" when it exists. add updates both forms. save writes
 * the list to that same path on disk, so an entry survives only once save runs after add.
 */
package ca.pelvirex.web.extensions.trans;

import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Translations extends ArrayList {
	
	private static final long serialVersionUID = 1L;

	@XMLNodeType("attribute")
	private final String path;

	@XMLNodeType("attribute")
	private final String lang;

	// lookup view of the added translations
	@XMLIgnore
	private transient Map<String, String> translatedById = new HashMap<String, String>();

	@XMLIgnore
	private URL loadFromURL;

	@XMLIgnore
	private final int size = 0;

	/** Constructor for reflection */
	protected Translations() {
		this(null, null);
	}

	public Translations(String forPage, String lang) {
		this.path = forPage;
		this.lang = lang;
	}

	public void load() throws TransformerError, IOException {
		String path = "var/lang/"+this.path;
		// For example, page "docs/a.html" and lang "fr" give "var/lang/docs/a.html.fr.lang".
		path += "."+lang+".lang";
		
		URL resURL = ResourceManager.getResource(path);
		// When the resource is missing, the list and map stay empty, so get returns null for every
		// id.
		if (resURL != null) {
			this.loadFromURL = resURL;
			new ClassTransformer(this).from(loadFromURL);
			for (Object t : this) {
				translatedById.put(((Translation) t).id, ((Translation) t).translated);
			}
		}
	}

	public void save() throws TransformerError, IOException {
		String path = "var/lang/"+this.path;
		path += "."+lang+".lang";
		File dest = new File(path);
		File base = new File("var/lang").getCanonicalFile();
		// Both paths are resolved canonically, and the method throws an IOException unless the
		// destination lies below the var/lang directory.
		if (!dest.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Translation file path is outside of var/lang: " + path);
		}
		ClassTransformer xform = new ClassTransformer(this);
		xform.suppressXMLDeclaration();
		xform.setComment("Acme Auto Language Resolution. translator@site.example, http://site.example\nDynamically generated.  Use caution when editing.");
		// Creates any missing parent folders before writing.
		dest.getParentFile().mkdirs();
		xform.to(dest);
	}
	
	public String getForPage() {
		return path;
	}

	public String getLang() {
		return lang;
	}

	public void add(String id, String translated) {
		Translation t = new Translation(id, translated);
		super.add(t);
		translatedById.put(id, translated);
	}

	public String get(String id) {
		return translatedById.get(id);
	}

	public String getKey() {
		// Joins page and language with no separator between them.
		return path+lang;
	}
}
