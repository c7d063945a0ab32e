package ca.pelvirex.web.test;

/**
 * Runnable outcome of a test step: its run time, returned HTML, pass flag and error text.
 */
public interface TestResult extends Runnable {
    TestStep getURL();
    long getRunTime();
    String getHTML();
    boolean passed();
    TestStep getStep();
    String getError();
}
