/*
 * Controls an external profiler agent through reflection, so this class compiles and loads even
 * when the agent is absent. Each public method calls static methods on the class named by
 * PROFILER_CLASS, which is looked up by name on every call. startToFile runs clear, setFileName
 * and start in that order. off stops profiling and restores the default file name. A shutdown hook
 * calls the profiler's shutdown method at JVM exit.
 */
package ca.pelvirex.web.profiler;

import ca.pelvirex.java.resource.Publish;

import java.lang.reflect.Method;

@Publish
public class ProfilerServiceImpl implements ProfilerService {
	
	static {
		// At JVM exit, shutdown is called only if the profiler class can be loaded; when it is not
		// on the classpath the ClassNotFoundException is swallowed, so exit stays quiet.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					Class.forName(PROFILER_CLASS);
					callMethod("shutdown");
				} catch (ClassNotFoundException e) {
					//NOOP
				}
			}
		});
		
	}

	/**
	 * These are compile-time constants, so the static initializer above can use PROFILER_CLASS
	 * even though the declaration comes after it.
	 */
	private final static String PROFILER_CLASS = "com.mentorgen.tools.profile.runtime.Profile",
		DEFAULT_FILENAME = "profiler.xml";

	private static Object callMethod(final String methodName) {
		return callMethod(methodName, new Class[] {}, new Object[] {});
	}

	/**
	 * Invokes the named public method with the Class object as the receiver, so the call works for
	 * static methods. A missing profiler class becomes a RuntimeException telling how to start the
	 * agent; any other failure is wrapped with the method signature.
	 */
	private static Object callMethod(final String methodName, final Class<?>[] params, final Object[] vals) {
		try {
			final Class<?> profiler = Class.forName(PROFILER_CLASS);
			final Method meth = profiler.getMethod(methodName, params);
			return meth.invoke(profiler, vals);
		}
		catch (final ClassNotFoundException e) {
			throw new RuntimeException(PROFILER_CLASS
					+ " not found.  Ensure -javaagent:%PROFILE-DIR%/profile.jar is in startup");
		}
		catch (final Exception e) {
			// Builds the parameter type list for the message: setFileName with a String parameter
			// gives "setFileName(java.lang.String)", and a no-argument call gives "()".
			String argsStr = "";
			int count = 0;
			for (final Class<?> curr : params) {
				if (count > 0) {
					argsStr = argsStr + ",";
				}
				argsStr = argsStr + curr.getName();
				count++;
			}
			throw new RuntimeException("Error invoking " + PROFILER_CLASS + "." + methodName + "(" + argsStr + ")", e);
		}
	}

	public void startToFile(final String fileName) {
		callMethod("clear");
		callMethod("setFileName", new Class[] { String.class }, new Object[] { fileName });
		callMethod("start");
	}

	public void off() {
		callMethod("stop");
		// Puts the output file name back to profiler.xml, so a later run that does not go through
		// startToFile does not write to the last caller's file.
		callMethod("setFileName", new Class[] { String.class }, new Object[] { DEFAULT_FILENAME });
	}
}
