/*
 * Persisted form of one recorded request. createFromCurrent captures the current servlet request:
 * its URL, path, method, headers other than Cookie, POST parameters and current user. The params
 * and headers lists are what TestResultImpl.run replays. run() creates, executes and persists a
 * TestResultImpl, and getRuns lists the step's persisted results newest first. The expected result
 * and the time it was set are held here and updated by stampAsExpected.
 */
package ca.pelvirex.web.test;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.Security;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import xsl.TimeFormat;

public class TestStepImpl implements TestStep {
	private static final long serialVersionUID = 2L;

	/**
	 * Path plus query of the recorded URL, used as the request path on replay.
	 */
	@StringLength(512)
	String name;

	@StringLength(512)
	private String url;

	@StringLength(128)
	private String user;

	@StringLength(32)
	String method;

	@Required
	List<TestParamImpl> params = new ArrayList<TestParamImpl>();

	@Required
	List<TestHeaderImpl> headers = new ArrayList<TestHeaderImpl>();

	@Required
	TestResultImpl expected;

	/**
	 * Set only by setExpected; TestResultImpl.run assigns expected directly on a first run,
	 * leaving this at 0, so getExpectedSince returns null.
	 */
	private long expectedTime = 0;
	@GetMethod("getExpectedSince")
	private transient TimeFormat expectedSince;

	public void setExpected(TestResult expected) {
		this.expectedTime = System.currentTimeMillis();
		this.expected = (TestResultImpl) expected;
	}
	
	public TimeFormat getExpectedSince() {
		if (this.expectedTime > 0) {
			return new TimeFormat(this.expectedTime);
		}
		return null;
	}

	@Override
	public List<String> getHeaders() {
		List<String> results = new ArrayList<String>();
		for (TestHeaderImpl h : this.headers) {
			results.add(h.getName()+": "+h.getValue());
		}
		return results;
	}

	@Override
	public String getMethod() {
		return this.method;
	}

	@Override
	public List<String> getParams() {
		List<String> results = new ArrayList<String>();
		for (TestParamImpl p : this.params) {
			results.add(p.getName()+"="+p.getValue());
		}
		return results;
	}

	@Override
	public String getURL() {
		return this.url;
	}

	public static TestStep createFromCurrent() {
		TestStepImpl turl = new TestStepImpl();
		turl.url = RequestHandlerThread.getURLString();
		try {
			URL url = new URL(turl.url);
			turl.name = url.getPath()+(url.getQuery() != null ?
										  "?"+url.getQuery() : "");
		} catch (MalformedURLException e) {
			/* Don't worry about it */
			turl.name = turl.url;
		}
		HttpServletRequest req = RequestHandlerThread.getRequest();
		turl.method = req.getMethod();
		/* Record headers */
		Enumeration headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String name = ""+headerNames.nextElement();
			// Cookie is excluded because replay sends the live caller's cookie instead.
			if (!name.equals("Cookie")) {
				turl.addHeader(name,req.getHeader(name));
			}
		}
		turl.user = Security.getCurrentUser().getName();
		/* Record params */
		if (turl.method.equals("POST")) {
			QueryParams qp = RequestHandlerThread.getParams();
			Map<String,String[]> p = qp.getParams();
			for (String key : p.keySet()) {
				if (key.startsWith("externalURL")) {
					/* Don't care about the recording internals */
					continue;
				}
				String[] v = p.get(key);
				String val;
				if (v.length > 1) {
					val = TextUtil.arrayToCSV(v);
				} else {
					val = v[0];
				}
				turl.addParam(key,val);
			}
		}
		return turl;
	}

	private void addHeader(String name, String value) {
		this.headers.add(new TestHeaderImpl(this,name,value));
	}


	private void addParam(String key, String val) {
		this.params.add(new TestParamImpl(this,key,val));
	}

	@Override
	public TestResult getExpectedResult() {
		return this.expected;
	}

	/**
	 * run_time>0 excludes results that never ran, and the list is ordered newest first.
	 */
	@Override
	public List<TestResult> getRuns() {
		JSQLClassMapping m =
			(JSQLClassMapping)JSQLMappings.getMappingQuiet(TestResultImpl.class);
		return new JSQLClassQuery(TestResultImpl.class,
				"select "+m.getSQLGetFieldsSnippet()+" from "+
					m.getSQLTableSnippet()+
					" where step_id="+((PersistentObject)this).getKey()+
					" and run_time>0" +
					" order by "+m.getSQLTableAbbreviation()+
					".run_time DESC"
				).createContext().getObjects();
	}

	@Override
	public TestResult run() {
		TestResultImpl result = new TestResultImpl(this);
		result.run();
		Repo.update(result);
		return result;
	}

	@Override
	public String getUser() {
		return this.user;
	}

	@GetMethod("hashCode")
	private int hashCode;
	/**
	 * Built from url, "?" and each name=value with no separator, e.g. url "u" with a=1 and b=2
	 * hashes "u?a=1b=2".
	 */
	@Override
	public int hashCode() {
		String key = this.url+"?";
		for (TestParamImpl param : this.params) {
			key += param.getName()+"="+param.getValue();
		}
		return key.hashCode();
	}
}
