/*
 * Replays a recorded request against this server's own external URL and records the outcome. The
 * replayed request reuses the current caller's Cookie header. run() sends the step's method, path,
 * POST params and recorded headers, then keeps the response body via setHTML, which masks regions
 * between the ignore markers. It then compares that body with the step's expected result and sets
 * passed. If the step has no expected result yet, run() first creates and runs a nested result and
 * saves it as the expected one. stampAsExpected() makes this result the step's expected result and
 * deletes that step's earlier runs from the table.
 */
package ca.pelvirex.web.test;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xsl.TimeFormat;

public class TestResultImpl implements TestResult {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(TestResultImpl.class);

	/**
	 * Each region bracketed by these two markers in a response is collapsed to "[IGNORED]" by
	 * setHTML, so changing content inside it never affects pass or fail.
	 */
	private static final String TEST_IGNORE_START = 
		"<!--test:ignore-->";
	private static final String TEST_IGNORE_END = 
		"<!--/test:ignore-->";

	@XMLIgnore
	private String html;
	/**
	 * Epoch milliseconds; run() sets it at the start and setHTML overwrites it once the body is
	 * read, and 0 means never run, which getSince and getRuns rely on.
	 */
	public long runTime = 0;
	boolean passed = false;
	private TestStepImpl step;
	private String error;

	@GetMethod("getSince")
	@JSQLFieldMapping.JSQLIgnore
	private TimeFormat since;

	/**
	 * Returns null for a result that never ran (runTime 0), otherwise the run time wrapped in
	 * TimeFormat.
	 */
	public TimeFormat getSince() {
		if (this.runTime > 0) {
			return new TimeFormat(this.runTime);
		}
		return null;
	}

	protected TestResultImpl() {
		/* So repository can load me to retrieve my data */
	}

	public TestResultImpl(TestStepImpl step) {
		this.step = step;
	}

	private static Map userCookiesByUser = new HashMap();

	public void run() {
		System.setProperty("java.awt.headless", "true");
		this.runTime = System.currentTimeMillis();
		try {
			// Only the host and port of externalURL_http are used; the request path comes from
			// step.name, which holds the recorded path plus query.
			URL to = new URL
				(RequestHandlerThread.getParams().getString("externalURL_http"));
			HTTPConnection conn = 
				new HTTPConnection(to.getHost(),to.getPort());
			// The CookieModule would drop the caller's Cookie header set below
			conn.removeModule(CookieModule.class);
			String userCookie = 
				RequestHandlerThread.getRequest().getHeader("Cookie");
			NVPair[] paramPairs = null;
			// Parameters are only built for POST; for GET paramPairs stays null and the query
			// string already sits inside step.name.
			if (step.method.equals("POST")) {
				paramPairs = new NVPair[step.params.size()];
				int pos = 0;
				for (TestParamImpl p : step.params) {
					paramPairs[pos++] = new NVPair(p.getName(),p.getValue());
				}
			}
			Map<String,String> hdrs = new HashMap<String,String>();
			// Extracts the userInfo cookie value, e.g. "a=1; userInfo=x%01; b=2" gives "x%01;
			// b=2", then "x%01", then "x%1"; without userInfo= the text before the first "; " is
			// used.
			if (userCookie != null) {
				hdrs.put("Cookie", userCookie);
				int pos = userCookie.indexOf("userInfo=");
				if (pos > -1) {
					userCookie = userCookie.substring(pos+"userInfo=".length());
				}
				pos = userCookie.indexOf("; ");
				if (pos > -1) {
					userCookie = userCookie.substring(0, pos);
				}
				userCookie = userCookie.replace("%0","%");
				hdrs.put("UserInfo",userCookie);
			}
			// Recorded headers overwrite same-named entries above, except that a recorded Cookie
			// is dropped whenever the caller sent one and Host is always dropped.
			for (TestHeaderImpl h : step.headers) {
				if ((h.getName().equals("Cookie") && userCookie != null) ||
						h.getName().equals("Host")) {
					continue;
				}
				hdrs.put(h.getName(), h.getValue());
			}
			// hdrs is a HashMap, so the order of headers in the request is unspecified.
			NVPair[] hdrPairs = new NVPair[hdrs.size()];
			int pos = 0;
			for (String key : hdrs.keySet()) {
				if (log.isDebugEnabled()) {
					log.debug("Added header: "+key+":"+hdrs.get(key));
				}
				hdrPairs[pos++] = new NVPair(key,hdrs.get(key));
			}
			HTTPResponse resp;
			if (step.method.equals("POST")) {
				resp = conn.Post(step.name,paramPairs,hdrPairs);
			} else {
				resp = conn.Get(step.name,paramPairs,hdrPairs);
			}
			// setHTML also moves runTime to the moment the body finished reading.
			setHTML(IOUtil.readFromStream(resp.getInputStream()));
			TestResultImpl expected = 
				(TestResultImpl) this.step.getExpectedResult();
			// On a step's first run the nested result is linked to the step before it runs, so its
			// own run() compares it with itself and it passes, then this run compares against it.
			if (expected == null) {
				log.warn("No expected result for test: "+
							((PersistentObject)this.step).getKey()+" has not be run."+
							"  Running...");
				expected = new TestResultImpl(step);
				this.step.expected = expected;
				Repo.update(step);
				expected.run();
				Repo.update(expected);
			}
			String expectedHTML = expected.getHTML();
			// Both null counts as a pass; a null actual against a non-null expected fails through
			// equals.
			if (expectedHTML == null && this.html != null) {
				this.passed = false;
			} else if (expectedHTML == null && this.html == null) {
				this.passed = true;
			} else {
				this.passed = expectedHTML.equals(this.html);
			}
		} catch (Exception e) {
			// Any failure leaves passed at its current value (false for a new result) and stores
			// the stack trace, and the caller still persists the result.
			this.error = StackUtil.getStackTrace(e);
		}
	}
	
	@Override
	public String getHTML() {
		return this.html;
	}
	
	@Override
	public long getRunTime() {
		return this.runTime;
	}


	@Override
	public boolean passed() {
		return this.passed;
	}


	@Override
	public TestStep getURL() {
		return this.step;
	}


	/**
	 * Copies text up to each start marker, appends "[IGNORED]", skips past the matching end marker
	 * and finally appends the rest, so stored HTML is already masked.
	 */
	public void setHTML(String html) {
		this.runTime = System.currentTimeMillis();
		String trimmed = "";
		ParseContext ctx = new ParseContext(html);
		while (ctx.contains(TEST_IGNORE_START)) {
			trimmed += ctx.parseUntilQuiet(TEST_IGNORE_START);
			trimmed += "[IGNORED]";
			ctx.repositionToAfterQuiet(TEST_IGNORE_END);
		}
		trimmed += ctx.parseUntilEnd();
		this.html = trimmed; 
	}


	@Override
	public TestStep getStep() {
		return this.step;
	}


	@Override
	public String getError() {
		return this.error;
	}


	/**
	 * The order is: link the step to this result, mark it passed, persist both, then delete rows
	 * for the same step whose run_time is lower than this one's; later runs are kept.
	 */
	public void stampAsExpected() {
		TestStepImpl step = (TestStepImpl) getStep();
		step.setExpected(this);
		this.passed = true;
		Repo.update(this);
		Repo.update(step);
		JSQLClassMapping m =
			(JSQLClassMapping)JSQLMappings.getMappingQuiet(TestResultImpl.class);
		// Delete older runs of this step
		String sql = 
			"delete from "+m.getSQLTableSnippet()+
				" where "+m.getSQLTableAbbreviation()+".run_time<"+getRunTime()+
				"" +
				" and "+m.getSQLTableAbbreviation()+".step_id="+
								((PersistentObject)step).getKey();
		try {
			Connection conn = JDBCRepository.openConnection();
			try {
				conn.prepareStatement(sql).executeUpdate();
			} finally {
				// The commit runs in finally, so it happens even when the delete throws, before
				// the SQLException is wrapped.
				conn.commit();
				conn.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException("Error deleting from repository",e);
		}
	}
}
