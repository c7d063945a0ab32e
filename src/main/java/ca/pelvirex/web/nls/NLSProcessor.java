package ca.pelvirex.web.nls;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.throwable.NotYetImplementedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.lang.LanguageUserModuleImpl;
import ca.pelvirex.security.user.LanguageUserModule;
import ca.pelvirex.security.user.User;
import ca.pelvirex.web.path.page.DOMPostProcessor;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.xsl.XSL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Post-processes generated HTML. replacementsByPathAndLang caches the replacement maps it loads.
 */
public class NLSProcessor implements DOMPostProcessor {
    /** System->Path/Lang */
    private Map<String, Map<String,String>> replacementsByPathAndLang;


    /** TODO: Perform NLSReplacement */
    @Override
    public void postPocessHTML(Document htmlDoc, Map<String, Object> templateParams,
            XSL generator) throws Throwable {
        // Get the NLS users preference.
        User curr = Security.getCurrentUser();
        // NLS admins are processed even when they use the default language. Everyone else on the
        // default language returns at once.
        boolean isNLSAdmin = curr.hasPermission(NLSService.class, "exec");
        // Don't process any pages without NLSAccess.
        LanguageUserModule languageModule = (LanguageUserModule) curr.getModuleByClass(LanguageUserModuleImpl.class);
        if (!isNLSAdmin && languageModule.usesDefaultLanguage()) {
            return;
        }
        // Load the page replacement data.
        generator.getSourceKey();
        Map<String, String> nlsReplacementByKey = new HashMap<String, String>();

        // If we need to load a language.
        if (!languageModule.usesDefaultLanguage()) {
            String path = null;
            // The cache key is the path, a dash, then the short language code, e.g. "a/b-fr".
            nlsReplacementByKey = replacementsByPathAndLang.get(path+"-"+languageModule.getLanguageShort());
            if (nlsReplacementByKey == null) {
                nlsReplacementByKey = loadReplacementsFor(path, languageModule.getLanguageShort());
            }
        }
        throw new NotYetImplementedException();
    }

    /** Loads the language replacements for this page. */
    private Map<String, String> loadReplacementsFor(String path, String languageShort) throws IOException {
        List<String> nlsSources = getSources(path, languageShort);
        // Search for sources.
        int i = nlsSources.size()-1;
        // Walks the sources from last to first: the global var/lang file, then the top-level
        // index, then deeper indexes, and the page's own file last.
        for (; i >= 0; i--) {
            URL res = ResourceManager.getResource(nlsSources.get(i));
            loadReplacements(res.openStream());
            throw new NotYetImplementedException();
        }
        return null;
    }

    /**
     * From an open stream, loads all of the NLSItems in this replacement.
     * @param stream
     */
    private List<NLSItem> loadReplacements(InputStream stream) {
        return null;
    }

    /**
     * Gets the resource paths where NLSItems should be found.
     * @param path Page path, possibly ending in .page.
     * @param langShort The language.
     * @return A list of the resource paths.
     */
    private List<String> getSources(String path, String langShort) {
        List<String> sources = new ArrayList<String>();
        // A .page path must contain a slash. With none, lastIndexOf gives -1 and substring throws.
        if (path.endsWith(".page")) {
            // x/y/p.page
            int pos = path.lastIndexOf("/");
            String prefix = path.substring(0, pos);
            String page = path.substring(pos);
            pos = page.indexOf(".");
            sources.add(ServletRunner.htmlBase() + "/" + prefix + page.substring(0, pos) + ".lang-" + langShort + ".xml");
            path = prefix;
        }
        // Remove slashes at the end.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // Now search all parent paths.
        while (path.contains("/")) {
            sources.add(ServletRunner.htmlBase()+"/"+path + "/index.lang-" + langShort + ".xml");
            int pos = path.lastIndexOf("/");
            if (pos != -1)
                path = path.substring(0, pos);
            else
                break;
        }
        // Always appended: the index for the remaining top segment, then the global
        // var/lang/lang-<lang>.xml as the most general source.
        sources.add(ServletRunner.htmlBase()+"/"+path + "/index.lang-" + langShort + ".xml");
        sources.add("var/lang/lang-" + langShort + ".xml");
        return sources;
    }
}
