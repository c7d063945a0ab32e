package ca.pelvirex.web.test;

/**
 * A named parameter value that belongs to a single test step.
 */
public interface TestParam {
    String getName();

    String getValue();

    TestStep getStep();
}
