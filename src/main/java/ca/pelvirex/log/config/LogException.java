/*
 * Exception for logging configuration errors, carrying a message and, optionally, its cause.
 */
package ca.pelvirex.log.config;

import ca.pelvirex.util.NestableException;

public class LogException extends NestableException 
{

    public LogException (String msg, Throwable exception) 
	{
        super(msg, exception);
    }

    public LogException (String msg) 
	{
        super(msg);
    }
}
