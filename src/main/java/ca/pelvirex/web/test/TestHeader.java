package ca.pelvirex.web.test;

/**
 * A named header value that belongs to a single test step.
 */
public interface TestHeader {
    String getName();

    String getValue();

    TestStep getStep();
}
