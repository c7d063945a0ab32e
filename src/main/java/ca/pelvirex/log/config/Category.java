/*
 * A named logging category with a priority and its appender references. Each instance joins a
 * static list that getCategoryByName searches in order and returns the first name match, or null.
 */
package ca.pelvirex.log.config;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.util.NamedImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public
class Category extends NamedImpl
{
	private static Logger log = LogManager.declareLogger();
	
	private static List<Category> instances = new ArrayList<Category>();
	
	public static Category getCategoryByName(String name)
	{
		for (Category currCat: instances)
		{
			if (currCat.getName().equals(name)) return currCat; 
		}
		return null;
	}
	
	/**
	 * Error is the default when the protected constructor is used.
	 */
	private Priority priority = new Priority(Priority.LOG_ERROR);
	private final Map<String,AppenderRef> appendersByName =
		new HashMap<String,AppenderRef>();
	
	protected Category()
	{
		super();
		instances.add(this);
	}
	
	public	Category(String name, Priority priority)
	{
		super(name);
		this.priority = priority;
		instances.add(this);
	}

	public	Collection<AppenderRef>	getAppenders()
	{
		return appendersByName.values();
	}

	/**
	 * Keyed by the referenced appender's name, so a second reference to the same appender replaces
	 * the first; a reference with no appender is stored under a null key.
	 */
	public	void			addAppender(AppenderRef app)
	{
		appendersByName.put(app.getRef(), app);
	}
	
	public	Priority		getPriority()
	{
		return priority;
	}

	public String toString()
	{
		return this.getClass().getName() + ": " + name + " " + priority;
	}
}
