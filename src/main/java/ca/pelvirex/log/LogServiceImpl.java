/*
 * Serves the log file named by LogManager's configuration, opening it afresh and reading from the
 * top on every call. getLog skips to a line, collects up to a span of lines, then keeps counting
 * to the end to set the total. getLastLogLinesFrom returns everything after a given line, and
 * getLastLogLines reads the file twice, once to count lines and once to skip to the tail. Both
 * getLog and getLastLogLinesFrom leave out lines containing getLastLogLinesFrom. LogReader is a
 * Reader that escapes angle brackets and can start at a marker line.
 */
package ca.pelvirex.log;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

@Publish
public class LogServiceImpl implements LogService
{
	/**
	 * Gives out the underlying lines with < and > escaped and a newline after each, starting at
	 * the first line equal to the marker when one is given. When input ends, the last line given
	 * out is stored in the request's session as lastMark.
	 */
	public
	class LogReader extends Reader
	{
		private final BufferedReader in;
		private boolean seeking = true;
		private String lastLine;
		/**
		 * The part of the current escaped line not yet copied out; read serves from it before
		 * reading another line.
		 */
		private String rest = "";
		private final String toFind;

		public LogReader(
			BufferedReader bufferedReader,
			String marker
		)
		{
			this.in = bufferedReader;
			if (marker == null)
			{
				seeking = false;
			}
			this.toFind = marker;
		}

		@Override
		public void close() throws IOException 
		{
			in.close();
		}

		@Override
		public int read(char[] buf, int offset, int length) throws IOException 
		{
			if (rest.length() > 0)
			{
				return take(buf, offset, length);
			}
			String line = in.readLine();
			if (line == null)
			{
				// End of input: records the last line given out, which is null if none was, for
				// example when the marker was never found.
				mark(lastLine);
				return -1;
			}
			else
			{
				// skip to our mark.
				seeking: while (seeking)
				{
					if (line.equals(toFind))
					{
						seeking = false;
						break seeking;
					}
					line = in.readLine();
					if (line == null)
					{
						mark(lastLine);
						return -1;
					}
				}
				lastLine = line;
				// Escaping happens after lastLine is saved, so the session receives the raw line
				// rather than the escaped one.
				line = line.replaceAll("<", "&lt;");
				line = line.replaceAll(">", "&gt;");
				rest = line + "\n";
				return take(buf, offset, length);
			}
		}

		/** Copies at most length chars of the line not yet given out. */
		private int take(char[] buf, int offset, int length)
		{
			int n = Math.min(length, rest.length());
			for (int i = 0; i < n; i++)
			{
				buf[i+offset] = rest.charAt(i);
			}
			rest = rest.substring(n);
			return n;
		}
		
		private void mark(String line)
		{
			RequestHandlerThread.getSession().setAttribute(
					"lastMark",
					line
			);
		}
	}

	public LogSnippet getLog(int from, int spanning) throws IOException
	{
		BufferedReader in = new BufferedReader(
			new FileReader(LogManager.getConfiguration().getLogFile())
		);
		try
		{
			boolean done = false;
			int curr = 0;
			if (from > 0)
			{
				skipping: while(curr < from)
				{
					String read = in.readLine();
					if (read == null)
					{
						done = true;
						break skipping;
					}
					else
					{
						curr++;
					}
				}
			}
			LogSnippet snippet = new LogSnippet(
				LogManager.getConfiguration().getLogFile(),
				curr
			);
		
			// A spanning of -1 collects every remaining line. Filtered lines don't advance curr,
			// so they count neither towards the span nor towards the total.
			while(curr-from < spanning || spanning == -1)
			{
				String line = in.readLine();
				if (line == null)
				{
					done = true;
					break;
				}
				if (!line.contains("getLastLogLinesFrom"))
				{
					snippet.addLine(line);
					curr++;
				}
			}
		
			// read the rest, just keep track of lines left.
			while(!done)
			{
				String line = in.readLine();
				if (line == null) done = true;
				else curr++;
			}
			snippet.setTotal(curr);
			return snippet;
		}
		finally
		{
			in.close();
		}
	}
	
	
	/**
	 * Gets the log file.
	 */
	public File getLogFile() throws IOException
	{
		return new File(LogManager.getConfiguration().getLogFile());
	}
	
	/**
	 * @param fromLine
	 * @return Log
	 * @throws IOException
	 */
	public LogSnippet getLastLogLinesFrom(int fromLine)
		throws	IOException
	{
		// Unlike getLog, the skip loop here also ignores filtered lines, so fromLine counts only
		// lines that don't contain getLastLogLinesFrom.
		BufferedReader in = new BufferedReader(new FileReader(getLogFile()));
		try
		{
			int skipped = 0;
			while (skipped < fromLine) 
			{
				String read = in.readLine();
				if (read == null) break;
				if (!read.contains("getLastLogLinesFrom"))
				{
					skipped++;
				}
			}
			LogSnippet snippet = new LogSnippet(
				LogManager.getConfiguration().getLogFile(),
				skipped
			);
			while (true) {
				String line = in.readLine();
				if (line == null)
				{
					break;
				}
				if (!line.contains("getLastLogLinesFrom"))
				{
					snippet.addLine(line);
				}
			}
			return snippet;
		} 
		finally 
		{
			in.close();
		}
	}
	
	/**
	 * @param numLines
	 * @return Log
	 * @throws IOException
	 */
	public LogSnippet getLastLogLines(int numLines)
		throws	IOException
	{
		File logFile = new File(
			LogManager.getConfiguration().getLogFile()
		);
		
		// So we have to get the whole shebang to count lines.
		int totalLines = 0;
		{
			BufferedReader in = new BufferedReader(new FileReader(logFile));
			try
			{
				while (in.readLine() != null)
				{
					totalLines++;
				}
			} 
			finally
			{
				in.close();
			}
		}
		
		// Now we can just skip to the #th - numLines
		{
			BufferedReader in = new BufferedReader(new FileReader(logFile));
			try
			{
				int skipTo = totalLines - numLines;
				int skipped = 0;
				while (skipped < skipTo) 
				{
					String read = in.readLine();
					skipped++;
					if (read == null) break;
				}
				LogSnippet snippet = new LogSnippet(
					LogManager.getConfiguration().getLogFile(),
					skipped
				);
				while (true) {
					String line = in.readLine();
					if (line == null)
					{
						break;
					}
					snippet.addLine(line);
				}
				return snippet;
			} 
			finally 
			{
				in.close();
			}
		}
	}
	
}
