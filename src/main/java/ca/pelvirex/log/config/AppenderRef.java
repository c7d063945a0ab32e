/*
 * Refers to an appender and is written to XML as a ref attribute holding the appender's name.
 * Reading it back looks that name up among the registered Appender instances; an unknown name
 * leaves the reference null, and getRef then returns null.
 */
package ca.pelvirex.log.config;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;

public
class AppenderRef
{
	@XMLNodeName("ref") @XMLNodeType("attribute")
	@GetMethod("getRef") @SetMethod("setAppenderByName")
	private Appender appender = null;
	
	private AppenderRef()
	{
	}
	
	public AppenderRef(Appender appender)
	{
		this.appender = appender;
	}
	
	public String getRef()
	{
		return appender == null ? null : appender.getName();
	}
	
	private void setAppenderByName(String name)
	{
		this.appender = Appender.getAppenderByName(name);
	}
}
