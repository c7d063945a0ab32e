/*
 * Translates text from one language code into another, possibly over I/O.
 */
package ca.pelvirex.web.extensions.trans;

import java.io.IOException;

public interface Translator {

	String translate(String fromLang, String toLang, String txt) throws IOException;

}
