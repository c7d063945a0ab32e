package ca.pelvirex.java.run;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs an outside command. Its input and output are this process's unless captureOutput() is set.
 */
public class SimpleRunner {

	private static final Logger log = Logger.getLogger(SimpleRunner.class);

	private final List<String> command;
	private File workingDir;
	private boolean verbose;
	private boolean capture;
	private String output;

	public SimpleRunner(String[] command) {
		this(Arrays.asList(command));
	}

	public SimpleRunner(List<String> command) {
		this.command = new ArrayList<String>(command);
	}

	public SimpleRunner setVerbose() {
		verbose = true;
		return this;
	}

	public SimpleRunner setWorkingDir(File dir) {
		workingDir = dir;
		return this;
	}

	/** Collects standard output and error into getCapturedOutput(). */
	public SimpleRunner captureOutput() {
		capture = true;
		return this;
	}

	/** @return the exit status */
	public int run() throws IOException, InterruptedException {
		if (verbose) log.info("Running: " + String.join(" ", command));
		ProcessBuilder pb = new ProcessBuilder(command).directory(workingDir);
		if (capture) {
			pb.redirectErrorStream(true);
		} else {
			pb.inheritIO();
		}
		Process p = pb.start();
		if (capture) {
			output = new String(p.getInputStream().readAllBytes());
			if (verbose) log.info(output);
		}
		return p.waitFor();
	}

	/** Runs and fails on a non-zero exit status. */
	public void runAssert() throws IOException, InterruptedException {
		int status = run();
		if (status != 0) throw new IOException("Exit status " + status + " from: " + String.join(" ", command));
	}

	/** Runs, failing only if the command cannot be started; any exit status is returned. */
	public int execAssert() throws IOException, InterruptedException {
		return run();
	}

	public String getCapturedOutput() {
		return output;
	}
}
