/*
 * Instantiates every resource value registered for DOMTagProcessor, StreamTagProcessor and
 * PageXMLPlugin, in that order, and prints each instance with its runtime class name before
 * exiting with status 0.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.web.path.page.DOMTagProcessor;
import ca.pelvirex.web.path.page.PageXMLPlugin;
import ca.pelvirex.web.stream.StreamTagProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PluginLoaderTest {
	public static final Logger log = LogManager.declareLogger();
	
	public static void main(String[] args) {
		List<Object> objs = new ArrayList<Object>();
		// Results of the three lookups are gathered into one list, so the output keeps this order.
		objs.addAll(ResourceValue.instantiateValues(DOMTagProcessor.class));
		objs.addAll(ResourceValue.instantiateValues(StreamTagProcessor.class));
		objs.addAll(ResourceValue.instantiateValues(PageXMLPlugin.class));
		
		for (Object curr : objs) {
			System.out.println("Loaded: " + curr + " (" + curr.getClass().getName() + ")");
		}
		
		System.exit(0);
	}
}
