package ca.pelvirex.web.servlet;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.web.test.TestResult;
import ca.pelvirex.web.test.TestResultImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.mortbay.jetty.EofException;

/**
 * Forwards every write to a target stream and counts the bytes passed through, so callers can
 * report the size of a response. Once setTestResult has been called, it also copies the same bytes
 * to a temporary file. getTestResult later reads that file back as HTML into the test result.
 * After any IOException from a write, or after close, later writes are dropped silently instead of
 * failing again.
 */
class OutputStreamWrapper extends OutputStream{
    private final static Logger log = Logger.getLogger(OutputStreamWrapper.class);
	
	private final OutputStream toStream;
	/**
	 * An int, so the count can wrap for responses larger than Integer.MAX_VALUE bytes.
	 */
	private int count = 0;
	private TestResult test;
	private OutputStream testBuff;
	private File buffFile;
	private boolean closed = false;

	public OutputStreamWrapper(final OutputStream resultStream){
		this.toStream = resultStream;
	}
	
	public int getCount() {
		return count;
	}

	@Override
	public void write(final int b) throws IOException {
		//TODO:  change to raw byte count in longs
		try{
			if(!closed) {
				toStream.write(b);
				if(testBuff != null) testBuff.write(b);
				count++;
			}
		}catch(IOException e){
			// Marking the stream closed means a failed write, such as when the client has
			// disconnected, is reported only once.
			closed = true;
			throw e;
		}
	}

	@Override
	public void write(final byte[] b) throws IOException {
		try{

			if(!closed) {
				toStream.write(b);
				if(testBuff != null) testBuff.write(b);
				// Counts the whole array, since this overload writes all of it.
				count+=b.length;	
			}
		}catch(IOException e){
			closed = true;
			throw e;
		}
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		// ignore null byte arrays
		if(b == null){
			// A null array is reported on stderr and ignored, rather than causing a
			// NullPointerException.
			System.err.println("!!!!! b is null !!!!");
			return;
		}
		
		try{
			if(!closed) {
				toStream.write(b, off, len);
				if(testBuff != null) testBuff.write(b, off, len);
				count+=len;
			}
		}catch(IOException e){
			closed = true;
			throw e;
		}
	}

	@Override
	public void flush() throws IOException {
		try {
			toStream.flush();
		} catch(EofException e) {
			// An end-of-file error from the server while flushing is logged as a warning and not
			// passed on. Other IOExceptions still reach the caller.
			log.warn("eof on flush", e);
		}
	}

	@Override
	public void close() throws IOException {
		closed = true;
		toStream.close();
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality is delegated to the wrapped stream, so the wrapper compares equal to any object
		// its target considers equal.
		return toStream.equals(obj);
	}

	/**
	 * Enable the test to buffer the response.
	 * @param test
	 * @throws IOException 
	 */
	public void setTestResult(final TestResult test) throws IOException{
		this.test = test;
		// The copy goes to a temporary file that is deleted at JVM exit, so large responses are
		// not kept in memory.
		buffFile = File.createTempFile("test","buff");
		buffFile.deleteOnExit();
		testBuff = new BufferedOutputStream(new FileOutputStream(buffFile));
	}

	public TestResult getTestResult() throws IOException{
		// Without a prior setTestResult, this returns null and touches no file. Otherwise it
		// closes the copy, loads it as HTML into the result, and deletes the file.
		if(testBuff != null) {
			testBuff.flush();
			testBuff.close();
			final String html = IOUtil.readFromFile(buffFile);
			((TestResultImpl)test).setHTML(html);
			buffFile.delete();
		}
		return this.test;
	}

}
