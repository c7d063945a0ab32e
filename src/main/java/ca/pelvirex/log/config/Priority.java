/*
 * Log level as an int from debug 0 to error 3, each with a lowercase name. The string setter trims
 * and lowercases its input before matching, so " WARN " becomes 2, and rejects any other name with
 * LogException; the int setter stores any value as given.
 */
package ca.pelvirex.log.config;

public
class Priority {

	public static final int LOG_DEBUG = 0;
	public static final String LOG_DEBUG_STR = "debug";
	public static final int LOG_INFO = 1;
	public static final String LOG_INFO_STR = "info";
	public static final int LOG_WARN = 2;
	public static final String LOG_WARN_STR = "warn";
	public static final int LOG_ERROR = 3;
	public static final String LOG_ERROR_STR = "error";
	
	private		int value = LOG_ERROR;

	private Priority()	{}

	public	Priority(int level)
	{
		this.setValue(level);
	}

	public	Priority(String level)
		throws LogException
	{
		this.setValue(level);
	}

	/**
	 * Returns null for values outside 0 to 3, in which case toString shows Priority: null.
	 */
	private String getValueAsString() 
	{
		switch(this.value)
		{
			case LOG_DEBUG:
				return LOG_DEBUG_STR;
			case LOG_INFO:
				return LOG_INFO_STR;
			case LOG_WARN:
				return LOG_WARN_STR;
			case LOG_ERROR:
				return LOG_ERROR_STR;
			default:
				return null;
		}
	}

	public	void	setValue(int level)
	{
		this.value = level;
	}
	
	public	void	setValue(String priority)
		throws LogException
	{
		priority = priority.trim().toLowerCase();
		// On an unknown name the value keeps its previous setting, and the exception message shows
		// both that setting and the trimmed, lowercased input.
		if (priority.equals(LOG_DEBUG_STR)) 
			this.value = LOG_DEBUG;
		else if (priority.equals(LOG_INFO_STR)) 
			this.value = LOG_INFO;
		else if (priority.equals(LOG_WARN_STR)) 
			this.value = LOG_WARN;
		else if (priority.equals(LOG_ERROR_STR)) 
			this.value = LOG_ERROR;
		else
			throw 
				new LogException(
					"Invalid category priority: " 
					+ priority + " (" + this.value
					+ ")");
	}
	
	public String toString()
	{
		return "Priority: " + this.getValueAsString();
	}
}
