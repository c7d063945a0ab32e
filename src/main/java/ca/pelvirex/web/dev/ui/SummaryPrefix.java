/*
 * Pulls the first paragraph out of a summary HTML file and records whether any lines follow it. It
 * returns null when the file is missing or the paragraph is empty.
 */
package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.text.ParseContext;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * First paragraph of summary.html files.
 */
public class SummaryPrefix {
	
	
	@XMLNodeType("text")
	private String summaryPrefix;
	
	@XMLNodeType("attribute")
	private boolean more;
	
	
	/**
	 * Empty constructor for XML parsing.
	 */
	protected SummaryPrefix(){}
	

	public SummaryPrefix(String summaryPrefix, boolean more){
		this.summaryPrefix = summaryPrefix;
		this.more = more;
	}
	
	public static SummaryPrefix extractPrefix(File summaryFile) throws IOException, ParseException {
		if(!summaryFile.exists())
			return null;
		ParseContext ctx = new ParseContext(summaryFile);
		String text;
		// When a <body tag is present, only the text between its closing > and </body> is scanned.
		// Otherwise the whole file is.
		if(ctx.ifCanThenRepositionToAfter("<body")){
			ctx.repositionToAfter(">");
			text = ctx.parseUntil("</body>");
		} else {
			text = ctx.toParse;
		}
		String par = "";
		boolean hadMore = false;
		String[] split = text.trim().split("\n");
		
		for(int i=0;i<split.length;i++){
			String line = split[i].trim();
			String lineUp = line.toUpperCase();
			// The paragraph ends at a blank line or at a line holding <p/> or a closing </p tag.
			// That line is not included. With three lines and the break at index 1, more is true
			// because 2 < 3.
			if(line.length() == 0 || lineUp.contains("<P/>") || lineUp.contains("</P")){
				hadMore = ((i+1) < split.length);
				break;
			}
			par += line + "\n";
		}
		par = par.trim();
		if(par.length()>0)
			return new SummaryPrefix(par, hadMore);
		return null;
	}
}
