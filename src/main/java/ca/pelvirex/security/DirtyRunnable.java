package ca.pelvirex.security;

/**
 * A Runnable whose body may throw: unchecked throwables pass as they are, checked ones wrapped.
 */
public abstract class DirtyRunnable implements Runnable {

	public abstract void dirtyRun() throws Exception;

	public final void run() {
		try {
			dirtyRun();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
