package ca.pelvirex.web.servlet.sandbox;

import ca.pelvirex.web.servlet.ServletRunner;

public class SandboxRunner extends ServletRunner {

	public SandboxRunner() throws ClassNotFoundException {
		super(SandboxServlet.class);
	}

}
