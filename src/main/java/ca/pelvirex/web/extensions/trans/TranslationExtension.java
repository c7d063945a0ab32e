package ca.pelvirex.web.extensions.trans;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.web.extension.Extension;
import ca.pelvirex.web.servlet.AcceptedLanguage;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.io.TransformerError;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TranslationExtension extends Extension {

	private static final Logger log = Logger.getLogger(TranslationExtension.class);

	private static final Permission PERM_TRANSLATOR = Security.declarePermission(TranslationService.class, "translator");
	
	private static Map<String, Translations> translationsByKey = new HashMap<String, Translations>();
	
	@IsElement
	public String text(String id, String lang, String to) throws IOException {

		if (lang==null || lang.isEmpty()){
			//defaults to English
			lang="en";
		}
		String txt = getTextContent();
		List<AcceptedLanguage> langs;
		if (to != null) {
			// hard coded lang choice
			langs = new ArrayList<AcceptedLanguage>();
			langs.add(new AcceptedLanguage(to));
		} else {
			// use requestor preference
			langs = RequestHandlerThread.getAcceptedLanguages();
			if (langs.isEmpty()) {
				// no requested languages - don't try or we'd mangle the page
				return formatTranslatableBlock(txt, id);
			}
		}
		
		// short circuit if top requested lang matches target
		// note that lang is assumed to be "en" if not specified.
		// This means "en-gb" initial request for an "en" file will go through a
		// translation attempt.
		// An optimization would be to either assume en, or to cache a failed translation attempt.
		AcceptedLanguage topLang = langs.get(0);
		if (topLang.lang.equals(lang) || lang.startsWith(topLang.lang)) {
			// short-circuit. Top most accept language matches the target
			// English "en-GB" is a the same as "en" as far as we're concerned
			return formatTranslatableBlock(txt, id);
		}
		
		for (AcceptedLanguage tryLang : langs) {
			
			try {
				String translated = doTranslate(id, lang, tryLang.lang, txt);
				if (translated == null) {
					// no translation available, try the next language
					continue;
				}
				return formatTranslatableBlock(translated, id);
			} catch (Exception e) {
				log.warn("Error translating", e);
			}
			
		}

		// could not translate. Revert to original.
		return formatTranslatableBlock(txt, id);
	}

	/**
	 * If the user has authorization to improve translations, mark text as
	 * translated.
	 */
	private String formatTranslatableBlock(String translated, String id) {
		if (Security.hasPermission(PERM_TRANSLATOR)) {
			return "<span onclick=\"refineTranslation(this)\" id=\""+id+"\" " +
					"class=\"translation\">"+translated+"</span>";
		}
		return translated;
	}

	/**
	 * @return the translation, or null if the translator gave none.
	 */
	private String doTranslate(String id, String lang, String tryLang, String txt) throws TransformerError, IOException {
		String loc = RequestHandlerThread.getURLString();
		String forPage = ServletRunner.htmlBase() + new URL(loc).getPath();

		// See if there is a translation cached to file in a known location.
		String path = "var/lang/"+forPage;
		path += "."+tryLang+".lang";
		Translations ts;
		synchronized (translationsByKey) {
			ts = translationsByKey.get(path);
			if (ts == null) {
				ts = new Translations(forPage, tryLang);
				ts.load();
				translationsByKey.put(path, ts);
			}
		}
		
		String translated;
		synchronized (ts) {
			translated = ts.get(id);
		
			if (translated == null) {
				// no translation file / not available in the file.
				// do the translation
				Translator xl8 = new GoogleTranslator();
				try {
					translated = xl8.translate(lang, tryLang, txt);
					if (translated == null) {
						return null;
					}
				} catch (IOException e) {
					log.warn("Error translating", e);
					return txt;
				}
				if (id == null) {
					log.warn("No id for "+txt+" in "+forPage+"  Can't save.  Specify id.");
					// can't persist translation without the id
				} else {
					ts.add(id, translated);
					// TODO: should save in background.
					ts.save();
				}
			}
		}
		return translated;
	}
	
	@IsElement
	public String accept() {
		return RequestHandlerThread.getRequest().getHeader("Accept-Language");
	}
}
