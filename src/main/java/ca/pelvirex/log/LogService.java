/*
 * Published contract for reading the application log file: the file itself, a span of lines from a
 * given line, every line after a given line, or the last lines, each returned as a LogSnippet.
 */
package ca.pelvirex.log;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Publish
public interface LogService extends Service
{
	File getLogFile()
		throws	FileNotFoundException, IOException;
	
	public LogSnippet getLog(int from, int spanning) throws IOException;
	
	LogSnippet getLastLogLines(int i)
		throws	IOException;

	LogSnippet getLastLogLinesFrom(int i)
		throws	IOException;
}
