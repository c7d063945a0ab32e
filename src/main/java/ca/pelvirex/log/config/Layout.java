/*
 * Describes a log layout by its class and parameter list, with the class mapped to XML as class.
 * setLayoutClassByName loads the class by name and throws ClassNotFoundException when it can't.
 */
package ca.pelvirex.log.config;

import ca.pelvirex.java.annotations.xml.XMLNodeName;

import java.util.ArrayList;
import java.util.List;

public
class Layout
{
	private List<Parameter> parameters = new ArrayList<Parameter>();
	@XMLNodeName("class")
	private Class layoutClass = null;
	
	/**
	 * Leaves the layout class null until it is set.
	 */
	private Layout()
	{
		
	}
	
	public Layout(Class layoutClass)
	{
		this.layoutClass = layoutClass;
	}

	public	void			setLayoutClass(Class layoutClass)
	{
		this.layoutClass = layoutClass;
	}

	public	Class			getLayoutClass()
	{
		return layoutClass;
	}

	public	List<Parameter>	getParameters()
	{
		return parameters;
	}

	public	void			setParameters(List<Parameter> params)
	{
		parameters = params;
	}

	private	String			getLayoutClassName()
	{
		return layoutClass != null ? layoutClass.getName() : null;
	}

	public void setLayoutClassByName(String className)
		throws ClassNotFoundException
	{
		this.layoutClass = Class.forName(className);
	}

	public	void			addParameter(Parameter param)
	{
		parameters.add(param);
	}
}
