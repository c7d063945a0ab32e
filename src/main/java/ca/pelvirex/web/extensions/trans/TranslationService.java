/*
 * Declares operations on per-page translation files: reading a page's translations for one
 * language, listing the languages that exist, and fetching or adding single entries. Each method
 * requires the "translator" permission.
 */
package ca.pelvirex.web.extensions.trans;

import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;
import ca.pelvirex.xml.io.TransformerError;

import java.io.IOException;
import java.util.List;

public interface TranslationService extends Service {

	@Permission.RequiresPermission("translator")
	Translations getTranslations(String forItem, String lang) throws TransformerError, IOException;

	@Permission.RequiresPermission("translator")
	List<String> getExistingTranslatedLanguages(String forPage) throws IOException;

	@Permission.RequiresPermission("translator")
	Translation getTranslation(String lang, String forItem, String id);

	@Permission.RequiresPermission("translator")
	void addTranslation(String lang, String forItem, String id, String translated);
}
