/*
 * Published, permission-checked service for recording requests as test steps and replaying them.
 * It marks runs as expected, browses run history and diffs two runs. Keys passed in identify
 * persisted steps or runs.
 */
package ca.pelvirex.web.test;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.stream.ResultStreamer;
import ca.pelvirex.web.stream.ResultWriter;

import java.io.IOException;
import java.util.List;

/**
 * Tests web sites / applications for correctness.  Records valid 
 * outputs and compares later runs against them.
 */
@Publish
@Permission.RequiresPermission
public interface TesterService extends Service {

	public List<? extends TestStep> getTests();

	public void runTests();

	/**
	 * Replays the step once and returns the persisted result.
	 */
	public TestResult runTest(Object key) 
		throws NoSuchObjectException, Exception;

	/**
	 * Makes the given run the expected result of its step and drops that step's older runs.
	 */
	public void stampAsExpected(Object key) throws NoSuchObjectException;

	public void addTest(TestStep test);

	/**
	 * These methods start and stop recording the 
	 * test in a particular session.
	 */
	public void startRecording();
	public void stopRecording();


	public TestStep getTest(Object key) throws NoSuchObjectException;

	public void removeTests(List<TestStep> tests) 
		throws ObjectRepositoryError, NoSuchObjectException;

	public void removeTestRuns(List<TestResult> runs) 
		throws ObjectRepositoryError, NoSuchObjectException;

	public TestResult getLastRun(Object key) 
		throws NoSuchObjectException;

	public List<TestResult> getTestHistory(Object key) 
		throws NoSuchObjectException;

	public TestResult getTestRun(Object key) throws NoSuchObjectException;

	public ResultWriter getResultStream(Object key) 
		throws NoSuchObjectException;

	/**
	 * Stamps the newest run of every step; steps with no runs are skipped.
	 */
	public void stampAll();

	/**
	 * Returns a plain-text unified diff of the two runs' stored HTML, or a fixed message when they
	 * match.
	 */
	public ResultStreamer getResultDiff(Object from, Object to) 
		throws NoSuchObjectException, IOException;

}
