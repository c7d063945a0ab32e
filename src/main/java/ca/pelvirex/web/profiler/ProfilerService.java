package ca.pelvirex.web.profiler;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

/**
 * Published service that starts profiling to a named file and stops it again.
 */
@Publish
public interface ProfilerService extends Service {

	/**
	 * Clears profiling info, sets the name of the file to write it to and starts profiling.
	 * 
	 * @param fileName
	 */
	public void startToFile(String fileName);

	/**
	 * Turns off profiling, reset defaults.
	 */
	public void off();

}
