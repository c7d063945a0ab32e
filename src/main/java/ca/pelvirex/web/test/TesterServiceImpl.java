/*
 * Implements the tester service on the repository layer. Most methods load a TestStepImpl or
 * TestResultImpl by key through JSQLQuery and delegate to it. Recording is toggled by a session
 * attribute. getLastRun feeds stampAll with each step's newest result. getResultDiff shells out to
 * the diff command over temporary files.
 */
package ca.pelvirex.web.test;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.stream.ResultStreamer;
import ca.pelvirex.web.stream.ResultWriter;
import ca.pelvirex.web.stream.StreamStreamer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

@Publish
public class TesterServiceImpl implements TesterService {
	/**
	 * startRecording stores 0 under this key and stopRecording removes it.
	 */
	public static final String SESSION_RECORDING = "recording_test";

	@Override
	public void addTest(TestStep test) {
		Repo.add(test);
	}

	@Override
	public void startRecording() {
		RequestHandlerThread.getSession().setAttribute(SESSION_RECORDING,0);
	}

	@Override
	public TestStep getTest(Object key) throws NoSuchObjectException {
		TestStep step = 
			JSQLQuery.getByKeyQuery(TestStepImpl.class, 
														   key).getObject();
		/* Initialize expected */
		step.getExpectedResult();
		return step;
	}

	@Override
	public List<? extends TestStep> getTests() {
		return JSQLQuery.getAllObjectsQuery(TestStepImpl.class).getObjects();
	}

	@Override
	public List<TestResult> getTestHistory(Object key)
			throws NoSuchObjectException {
		TestStep step = 
			JSQLQuery.getByKeyQuery(TestStepImpl.class, 
														  key).getObject();
		return step.getRuns();
	}


	@Override
	public TestResult runTest(Object key) 
			throws NoSuchObjectException, Exception {
		TestStep step = 
			JSQLQuery.getByKeyQuery(TestStepImpl.class, 
														  key).getObject();
		return step.run();
	}

	@Override
	public void runTests() {
		// Steps run one after another, and each TestStepImpl.run persists its own result.
		for (TestStep curr : getTests()) {
			curr.run();
		}
	}

	@Override
	public void stopRecording() {
		RequestHandlerThread.getSession().removeAttribute(SESSION_RECORDING);
	}

	/**
	 * Newest result for the step by run_time; unlike getRuns it does not exclude run_time 0, and
	 * an unknown step key yields null instead of an exception.
	 */
	@Override
	public TestResult getLastRun(Object key) {
		JSQLClassMapping m =
			(JSQLClassMapping)JSQLMappings.getMappingQuiet(TestResultImpl.class);
		try {
			PersistentObject step = (PersistentObject)
				JSQLQuery.getByKeyQuery(TestStepImpl.class, key).getObject();
			return (TestResultImpl) new JSQLClassQuery(TestResultImpl.class,
					"select "+m.getSQLGetFieldsSnippet()+" from "+
						m.getSQLTableSnippet()+
						" where step_id="+step.getKey()+
						" order by "+m.getSQLTableAbbreviation()+
						".run_time DESC"
					).createContext().getObject();
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

	@Override
	public TestResult getTestRun(Object key) throws NoSuchObjectException {
		TestResultImpl run =
			JSQLQuery.getByKeyQuery(TestResultImpl.class,key).getObject();
		TestStepImpl step = (TestStepImpl) run.getStep();
		/* Initialize expected */
		step.getExpectedResult();
		return run;
	}

	@Override
	public ResultWriter getResultStream(Object key) 
			throws NoSuchObjectException {
		// A null key is rejected before any query is made.
		if (key == null) {
			throw new NullPointerException("Expected non null key");
		}
		final TestResultImpl run =
			JSQLQuery.getByKeyQuery(TestResultImpl.class,key).getObject();
		ResultWriter result = 
			new ResultWriter() {
		 		@Override
				public String getContentType() {
					return "text/html";
				}
				@Override
				public void write(PrintWriter out, 
						Element streamElem, QueryParams params) 
						throws WebException, IOException {
					// Writes the stored HTML, so masked regions appear as "[IGNORED]".
					out.println(run.getHTML());
				}
				@Override
				public String getFilename() {
					return null;
				}
			};
		return result;
	}


	@Override
	public void stampAsExpected(Object key) 
			throws NoSuchObjectException {
		TestResultImpl result = 
				JSQLQuery.getByKeyQuery(TestResultImpl.class,key).getObject();
		result.stampAsExpected();
	}

	@Override
	public void removeTestRuns(List<TestResult> runs)
			throws ObjectRepositoryError, NoSuchObjectException {
		// Each run is removed independently, so a failure partway leaves earlier removals in
		// place.
		for (TestResult run : runs) {
			Repo.remove(run);
		}
	}

	@Override
	public void removeTests(List<TestStep> tests)
			throws ObjectRepositoryError, NoSuchObjectException {
		for (TestStep step : tests) {
			Repo.remove(step);
		}
	}

	@Override
	public void stampAll() {
		for (TestStep test : getTests()) {
			TestResultImpl result = (TestResultImpl) 
				getLastRun(((PersistentObject)test).getKey());
			/* Tests that were never run have nothing to stamp */
			if (result == null) {
				continue;
			}
			// Each stamp deletes that step's earlier runs, so only the newest run and any later
			// ones remain.
			result.stampAsExpected();
		}
	}

	@Override
	public ResultStreamer getResultDiff(Object fromKey, Object toKey) 
			throws NoSuchObjectException, IOException {
		TestResult fromRun = getTestRun(fromKey);
		TestResult toRun = getTestRun(toKey);
		String toRunHTML = toRun.getHTML();
		// Only the second run's HTML is defaulted to "", so a null first run never compares equal.
		if (toRunHTML == null) {
			toRunHTML = "";
		}
		if (!toRunHTML.equals(fromRun.getHTML())) {
			File gottenFile = File.createTempFile("expected",".html");
			gottenFile.deleteOnExit();
			gottenFile.setLastModified(toRun.getRunTime());
			File expectedFile = File.createTempFile("received",".html");
			expectedFile.deleteOnExit();
			IOUtil.write(fromRun.getHTML(),expectedFile);
			IOUtil.write(toRunHTML,gottenFile);
			// The first run's HTML is the left file and the second run's HTML is the right file,
			// and the label carries the first run's time.
			SimpleRunner runner = new SimpleRunner(new String[]{"diff",
						"--label=Received at: "+
							new Date(fromRun.getRunTime()),
						"-u",
						expectedFile.getAbsolutePath(),
						gottenFile.getAbsolutePath()});
			runner.captureOutput();
			try {
				runner.execAssert();
			} catch (InterruptedException e) {
				// An interrupt is only printed, and whatever output was captured is still
				// returned.
				e.printStackTrace();
			}
			return new StreamStreamer(runner.getCapturedOutput(),
										MimeType.TEXT_PLAIN.toString(),
										"diff.txt");
		} else {
			return new StreamStreamer("They are the same.",
										MimeType.TEXT_PLAIN.toString(),
										"diff.txt");
		}
	}

}
