/*
 * A range of log lines with its file name, start line, end line and total; the numbers and the
 * file map to XML attributes and the joined lines map to text. addLine moves to and total forward
 * one line at a time starting from from, and a later setTotal overrides the total.
 */
package ca.pelvirex.log;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

public
class LogSnippet 
{
	@XMLNodeType("attribute")
	private final int from;
	@XMLNodeType("attribute")
	private int to;
	@XMLNodeType("attribute")
	private int total;
	@XMLNodeType("attribute")
	private final String file;
	
	@XMLNodeType("text")
	public String lines;
	
	public LogSnippet(String fileName, int from)
	{
		this.from = from;
		this.file = fileName;
	}

	public void setTotal(int total) 
	{
		this.total = total;
	}

	public void addLine(String line)
	{
		// Example: with from 10, the first addLine makes to 11 and total 11, and lines holds each
		// added line followed by a newline.
		if (this.to == 0) this.to = this.from;
		this.to++;
		if (this.total == 0) this.total =  this.from;
		this.total++;
		if (this.lines == null) this.lines = "";
		this.lines += line + "\n";
	}

}
