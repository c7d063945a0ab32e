package ca.pelvirex.web.test;

import ca.pelvirex.java.annotations.StringLength;

/**
 * A param recorded with a test step.
 */
public class TestParamImpl implements TestParam {

	TestStepImpl step;

	@StringLength(512)
	String name;

	String value;

	/** So repository can load me. */
	protected TestParamImpl() {
	}

	public TestParamImpl(TestStepImpl step, String name, String value) {
		this.step = step;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public TestStep getStep() {
		return step;
	}
}
