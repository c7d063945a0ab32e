/*
 * Writes one access-log line per request, in common log format, to a single shared file. init in
 * BasicServlet must set the static hitFile first, because getInstance builds the single instance
 * from it on the first call and throws if it is still null. A header is written only when the file
 * did not exist beforehand. Every line is flushed as soon as it is written.
 */
package ca.pelvirex.web.servlet;

import ca.pelvirex.security.Security;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * Specialized writer for access log.
 * 
 */
public class HitWriter {

	/**
	 * Shared by all requests and not thread-safe, so logHit synchronizes on it while formatting.
	 */
	private static final SimpleDateFormat CLF_DATE = new SimpleDateFormat("[dd/MMM/yy HH:mm:ss Z]");
	public static File hitFile = null;
	
	private static HitWriter instance;

	public static HitWriter getInstance() {
		if(instance == null) {
			if(hitFile == null) {
				throw new RuntimeException("Set HitWriter.hitFile before getting instance.");
			}
			
			instance = new HitWriter(hitFile);
		}
		
		return instance;
	}

	
	private PrintWriter out;
	
	private HitWriter(File hitFile) {
		String hitFileName = hitFile.getAbsolutePath();
		// Checked before opening, because opening in append mode creates the file, and the header
		// below must be written only to a new file.
		boolean existed = hitFile.exists();
		
		try {
			out = new PrintWriter (new BufferedWriter(new FileWriter(hitFileName, true)));
			System.out.println("Writing access log: "+hitFileName);
		} catch (final IOException e) {
			System.err.println("Error creating hitwriter: "+hitFileName);
			e.printStackTrace(System.err);
			// If the file cannot be opened, hits are written to standard output instead of being
			// lost.
			out = new PrintWriter(new OutputStreamWriter(System.out));
		}
		
		//if we created the file for the first time, put in some intro info
		if(!existed) {
			out.println("# Sitework BasicServlet access log in common log format. <webmaster@sitework.example>");
			out.println("# for details see: http://httpd.apache.org/docs/1.3/logs.html");
			out.flush();
		}
	}

	public void logHit(final HttpServletRequest request, final String url, final int code, final int bytesWritten) {
		// A null request writes nothing.
		if(request == null) return;
		
		final StringBuffer buff = new StringBuffer(request.getRemoteAddr()+" - ");
		
		if(Security.isDefaultUser()) {
			buff.append("- ");
		} else {
			buff.append(Security.getCurrentUser().getName()+" ");
		}
		
		synchronized (CLF_DATE) {
			buff.append(CLF_DATE.format(System.currentTimeMillis())+" ");
		}
		buff.append("\""+request.getMethod()+" "+request.getRequestURI()+" "+request.getProtocol()+"\" ");
		buff.append(code+" ");
		buff.append(bytesWritten+" ");
		
		String ref = request.getHeader("Referer");
		if(ref == null) {
			buff.append("- ");
		} else {
			buff.append("\""+ref+"\" ");
		}
		
		String agent = request.getHeader("User-agent");
		if(agent == null) {
			buff.append("-");
		} else {
			buff.append("\""+agent+"\"");
		}
		
		//TODO: add response time to log (mod_log_forensic style?)
		
		out.println(buff);
		// Flushed after every hit, so the log is complete even if the process ends abruptly.
		out.flush();
	}
}
