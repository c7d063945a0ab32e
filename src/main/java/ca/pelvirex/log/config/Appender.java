/*
 * Models a logging appender by its name, implementing class, parameters and layout, with the class
 * mapped to XML as class. Each constructed instance is added to a static list, and
 * getAppenderByName scans that list so that a reference can turn a name back into an instance.
 */
package ca.pelvirex.log.config;

import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.util.NamedImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.PatternLayout;

public
class Appender extends NamedImpl {

	/**
	 * The shown code only adds to this list, so appenders from every construction stay findable,
	 * and for duplicate names the first one added wins.
	 */
	private static List<Appender> instances = new ArrayList<Appender>();
	
	/**
	 * Scans in registration order and returns the first appender with an equal name, or null when
	 * none matches.
	 */
	public static Appender getAppenderByName(String name)
	{
		Iterator i;
		Appender currApp = null;
		i = instances.iterator();
		while (i.hasNext())
		{
			currApp = (Appender) i.next();
			if (currApp.getName().equals(name)) return currApp; 
		}
		return null;
	}
	
	private List<Parameter> parameters = new ArrayList<Parameter>();
	@XMLNodeName("class")
	private Class appenderClass = null;
	
	private Layout layout = null;

	/**
	 * Leaves the class and layout null, unlike the public constructor, which gives a new appender
	 * a PatternLayout layout.
	 */
	private Appender()
	{
		super();
		instances.add(this);
	}
	
	public Appender(String name, Class appenderClass)
	{
		super(name);
		this.appenderClass = appenderClass;
		instances.add(this);
		layout = new Layout(PatternLayout.class);
	}

	public	void			addParameter(Parameter param)
	{
		parameters.add(param);
	}

	public	List<Parameter>	getParameters()
	{
		return parameters;
	}

	public	void		setParameters(List<Parameter> params)
	{
		parameters = params;
	}

	public	Layout			getLayout()
	{
		return layout;
	}

	private String getAppenderClassName()
	{
		return appenderClass != null ? appenderClass.getName() : null;
	}

	public void setAppenderClassByName(String className)
		throws ClassNotFoundException
	{
		this.appenderClass = Class.forName(className);
	}
	
	public String toString()
	{
		return name;
	}

}
