/*
 * Loads one XSL file, from a path relative to the working directory, as an XML document and prints
 * Loaded or the stack trace.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.xml.XMLUtil;

import java.io.File;

public class LoadTest {

	public static void main(String[] args) {
		try {
			File srcFile = new File("html/test/dynamic/plugins/pluginThree.xsl");
			XMLUtil.loadDocument(srcFile);
			System.out.println("Loaded");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
