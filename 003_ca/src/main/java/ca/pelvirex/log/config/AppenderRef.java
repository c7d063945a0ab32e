package ca.pelvirex.log.config;

public
class AppenderRef
{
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
