/*
 * Read view of a recorded HTTP request that can be replayed, with its runs.
 */
package ca.pelvirex.web.test;

import java.util.List;

public interface TestStep {

	String getMethod();

	String getURL();

	String getUser();

	List<String> getParams();

	List<String> getHeaders();

	TestResult getExpectedResult();

	TestResult run();

	List<TestResult> getRuns();

}
