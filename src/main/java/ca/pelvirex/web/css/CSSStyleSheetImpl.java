/*
 * Implements the DOM CSSStyleSheet interface for a stylesheet file. The constructor opens the file
 * and hands the stream, together with the new instance, to parseFrom. Every accessor returns null
 * or false, insertRule returns 0, and deleteRule and setDisabled do nothing, so the instance
 * exposes no rules, media, title or owner.
 */
package ca.pelvirex.web.css;

import ca.pelvirex.java.throwable.NotImplementedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class CSSStyleSheetImpl implements CSSStyleSheet
{
    private static final long serialVersionUID = 1L;

    public CSSStyleSheetImpl(File fromFile)
            throws FileNotFoundException
    {
        super();
        // A missing file throws FileNotFoundException from the FileInputStream constructor before
        // parseFrom runs.
        parseFrom(this, new FileInputStream(fromFile));
    }

    private static void parseFrom(CSSStyleSheetImpl css,
            FileInputStream fileInputStream)
    {
        throw new NotImplementedException();
    }

    @Override
    public void deleteRule(int index) throws DOMException
    {
    }

    @Override
    public CSSRuleList getCssRules()
    {
        return null;
    }

    @Override
    public CSSRule getOwnerRule()
    {
        return null;
    }

    @Override
    public int insertRule(String rule, int index) throws DOMException
    {
        return 0;
    }

    @Override
    public boolean getDisabled()
    {
        return false;
    }

    @Override
    public String getHref()
    {
        return null;
    }

    @Override
    public MediaList getMedia()
    {
        return null;
    }

    @Override
    public Node getOwnerNode()
    {
        return null;
    }

    @Override
    public StyleSheet getParentStyleSheet()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public String getType()
    {
        return null;
    }

    @Override
    public void setDisabled(boolean disabled)
    {
    }
}
