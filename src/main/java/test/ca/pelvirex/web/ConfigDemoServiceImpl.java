/*
 * Builds a sentence from three configuration entries, each with its own default; the third entry
 * requires permission to change.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.resource.Publish;

@Publish()
public class ConfigDemoServiceImpl implements ConfigDemoService 
{
	public static StringConfigurationEntry CFG_DOG_NAME = 
			new StringConfigurationEntry(
				"dogName", 
				"Rex", 
				"Name of dog for this simple example"
			);
	
	public static BooleanConfigurationEntry CFG_DOG_JUMPS = 
			new BooleanConfigurationEntry(
				"dogJumps", 
				false, 
				"If specified, the dog will jump."
			);
	
	/**
	 * The static block below marks this entry as needing permission before it can be changed.
	 */
	public static StringConfigurationEntry CFG_SECURED = 
			new StringConfigurationEntry(
				"secret", 
				"happily", 
				"This may only be seen and changed by those with access."
			);
	
	static { CFG_SECURED.requiresChangePermission(); }
	
	public String getMessage()
	{
		// With all defaults this yields "Rex walked happily thru the park."; setting dogJumps to
		// true changes walked to jumped.
		return CFG_DOG_NAME.getStringValue() + " " + (CFG_DOG_JUMPS.getBooleanValue() ? "jumped" : "walked") + " " + CFG_SECURED.getStringValue() + " thru the park."; 
	}

}
