/*
 * Holds a list of log4j logging events together with the time, in milliseconds, at which the
 * bundle was created.
 */
package ca.pelvirex.log;

import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public
class LogBundle
{
	public long stamp = System.currentTimeMillis();
	public List<LoggingEvent> events;
	
	public LogBundle(List<LoggingEvent> events)
	{
		this.events = events;
	}
}
