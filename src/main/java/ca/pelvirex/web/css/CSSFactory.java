/*
 * Builds a DOM CSSStyleSheet from a file by constructing a CSSStyleSheetImpl over it, passing on
 * FileNotFoundException.
 */
package ca.pelvirex.web.css;

import java.io.File;
import java.io.FileNotFoundException;

import org.w3c.dom.css.CSSStyleSheet;

public class CSSFactory {

    public static CSSStyleSheet readCSS(File fromFile)
            throws FileNotFoundException
    {
        return new CSSStyleSheetImpl(fromFile);
    }

}
