/*
 * Reads translation files from the resource store under var/lang, each named "<page>.<lang>.lang".
 * getTranslations parses one such file into a Translations list. getExistingTranslatedLanguages
 * finds a page's languages by scanning the page's folder for files whose path begins with the
 * page.
 */
package ca.pelvirex.web.extensions.trans;

import ca.pelvirex.java.packager.resource.ResourceItem;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.throwable.NotYetImplementedException;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TranslationServiceImpl implements TranslationService {
	
	@Override
	public Translations getTranslations(String forItem, String lang) throws TransformerError, IOException {
		String resName = "var/lang/"+forItem+"."+lang+".lang";
		URL resURL = ResourceManager.getResource(resName);
	    // When no file exists for this page and language, the result is null rather than an empty
	    // list.
	    if (resURL == null) {
	    	return null;
	    }
		return (Translations) new ClassTransformer(Translations.class).from(resURL.openStream());
	}

	@Override
	public List<String> getExistingTranslatedLanguages(String forPage) throws IOException {
		String folder = null;
		String page = forPage;
	    // The path is split at the last slash, so "docs/a.html" gives folder "docs" and page
	    // "a.html". A path without a slash leaves folder null.
	    int pos = forPage.lastIndexOf("/");
	    if (pos > -1) {
	    	folder = forPage.substring(0, pos);
	    	page = forPage.substring(pos+1);
	    }
	    List<String> langs = new ArrayList<String>();
	    
		List<ResourceItem> items = ResourceManager.getResourceItems(folder);
	    for (ResourceItem item : items) {
	    	// Matching is by path prefix only, and the extra 1 in the next step skips the dot that
	    	// follows the page name.
	    	if (item.getPath().startsWith(forPage)) {
	    		// remainder after "<page>." is "<lang>.lang"
	    		String left = item.getPath().substring(forPage.length() + 1);
	    		// For example, "docs/a.html.fr.lang" minus "docs/a.html." leaves "fr.lang", and
	    		// cutting at the last dot gives "fr".
	    		pos = left.lastIndexOf(".");
	    		if (pos > -1) {
	    			String lang = left.substring(0, pos);
	    			langs.add(lang);
	    		}
	    	}
	    }
	    return langs;
	}

	@Override
	public Translation getTranslation(String lang, String forItem, String id) {
		throw new NotYetImplementedException();
	}

	@Override
	public void addTranslation(String lang, String forItem, String id, String translated) {
		throw new NotYetImplementedException();
	}
}
