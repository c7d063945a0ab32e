package ca.pelvirex.web.complete;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.collection.ArraySubList;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.JSQLComplete;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/** Class for creating completions */
@Register()
public abstract class Completer implements Iterator<CompleteResult>,Iterable<CompleteResult> {
	/** The log */
	private static final Logger log = Logger.getLogger(Completer.class);
	
	/** The session key for running completers */
	private static final String SESS_RUNNING_COMPLETERS = "runningCompleters";

	/** Annotation for completers */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Completes {
		/** For class
		 */
		Class<?> forClass();
		/** For given field */
		String forField();
	}
	
	/** Completers by key */
	private static Map<Object,List<Class<?>>> completersByKey = null;
	
	/** Classes that failed to initialize */
	private static List<Class<? extends Completer>> failedClasses = new ArrayList<Class<? extends Completer>>();
	
	/** If this completer has been cancelled */
	protected boolean cancelled = false;
	
	/** The search term */
	protected String prefix;
	
	/** The parameters */
	protected String parameters;
	
	/** If the completer has been initialized */
	private boolean initialized = false;

	/** If the completer has been closed */
	private boolean closed = false;

	/** If has failed */
	private final boolean hasFailed;
	
	/** Constructor
	 * @param prefix The prefix
	 * @param parameters The parameters
	 */
	protected Completer(String prefix, String parameters) {
		// Blank or whitespace-only prefixes become null, meaning no prefix filter.
		if (prefix != null) {
			if (prefix.trim().length() > 0) {
				this.prefix = prefix;
			} else {
				this.prefix = null;
			}
		} else {
			this.prefix = null;
		}
		this.parameters = parameters;
		// Taken once at construction; a failure recorded later does not change this instance's
		// value.
		this.hasFailed = failedClasses.contains(this.getClass());
	}
	
	/** Determine if there is sufficient information to perform the completion.
	 * @return If the completion can be performed 
	 */
	protected boolean isSufficient() {
		return true;
	}
	
	@Override
	public final boolean hasNext() {
		// Checked before init, so a subclass whose check depends on init state sees pre-init
		// values on the first call.
		if (!isSufficient())
			return false;
		if (!initialized) {
			try {
				// An init failure is logged and the class recorded as failed, yet iteration still
				// goes on to doHasNext.
				init();
			} catch (Exception e) {
				log.warn("Error initializing: " + this.getClass().getName(),e);
				setHasFailed(true);
			}
			initialized = true;
		}
		if (cancelled)
			return false;
		// Running out closes the completer; a cancelled one returns false here without closing
		// again.
		boolean res = doHasNext();
		if (!res)
			close();
		return res;
	}
	
	@Override
	public final CompleteResult next() {
		// Returns null rather than throwing when the input is insufficient.
		if (!this.isSufficient())
			return null;
		if (!initialized) {
			try {
				init();
			} catch (Exception e) {
				log.warn("Error initializing: " + this.getClass().getName(),e);
				setHasFailed(true);
				// Unlike hasNext, an init failure here is rethrown wrapped.
				throw new RuntimeException(e);
			}
			initialized = true;
		}
		return doNext();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	protected abstract CompleteResult doNext();

	/** Initialize completer 
	 * @throws Exception Error
	 */
	protected void init() throws Exception {
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	protected abstract boolean doHasNext();

	/** Close the completer; once closed, later calls do nothing */
	public final void close() {
		if (closed)
			return;
		closed = true;
		try {
			doClose();
		} catch (Exception e) {
			log.warn("Error closing: " + this.getClass().getName(),e);
		}
	}
	
	/** Determine if this completer's class had failed when it was created
	 * @return If this completer's class had failed
	 */
	public boolean hasFailed() {
		return hasFailed;
	}
	
	/** Set that this completer has failed.
	 * The class is remembered as failed for later instances in this jvm.
	 @param failed If failed
	 */
	protected void setHasFailed(boolean failed) {
		if (failed) {
			log.warn("Disabling " + this.getClass().getName() + " due to error");
			// The list is static, so the class stays marked for every later instance in this JVM;
			// being a list, repeated failures add duplicates and each remove drops only one.
			failedClasses.add(this.getClass());
		} else {
			failedClasses.remove(this.getClass());
		}
	}

	/** do the close */
	protected void doClose() throws Exception {
	}

	@Override
	public Iterator<CompleteResult> iterator() {
		return this;
	}

	@Override
	public void remove() {
		throw new RuntimeException("Not implemented");
	}

	/** Cancel */
	public void cancel() {
		log.info("Lookup of " + getForClass().getName() + "." + getForField() + " cancelled");
		// Set before closing so hasNext returns false even if close throws.
		cancelled = true;
		try {
			close();
		} catch (Throwable t) {
			log.warn("Error closing, ignored.",t);
		}
	}
	
	/** Get the class require */
	public Class<?> getForClass() {
		if (this.getClass().isAnnotationPresent(Completes.class)) {
			Completes ann = this.getClass().getAnnotation(Completes.class);
			return ann.forClass();
		} else {
			return null;
		}
	}
	
	/** Get the field required */
	public String getForField() {
		if (this.getClass().isAnnotationPresent(Completes.class)) {
			Completes ann = this.getClass().getAnnotation(Completes.class);
			return ann.forField();
		} else {
			return null;
		}
	}
	
	/** Get all values in a single list.
	 * Maintains that values are not repeated.
	 * @param forClass The Class of the field to complete
	 * @param forField The field to complete
	 * @param prefix The prefix that must be matched
	 * @param parameters The parameter string
	 * @return The results by key
	 * @throws IOException If class or field is missing
	 */
	public static List<CompleteResults> getCompletionsFor(Class<?> forClass,String forField,String prefix,String parameters) throws IOException {
		return getCompletionsFor(forClass, forField, prefix, parameters,0,-1);
	}
	
	/** Get all values in a single list.
	 * Maintains that values are not repeated.
	 * @param forClass The Class of the field to complete
	 * @param forField The field to complete
	 * @param prefix The prefix that must be matched
	 * @param parameters The parameter string
	 * @param starting The object record to start from.  Only valid on repeatable data sources.
	 * @param spanning Maximum number of records to return
	 * @return The results by key
	 * @throws IOException If class or field is missing
	 */
	public static List<CompleteResults> getCompletionsFor(Class<?> forClass,String forField,String prefix,String parameters,int starting,int spanning) throws IOException {
		return getCompletionsFor(forClass, forField, prefix, parameters,starting,spanning,null);
	}
	
	
	/** Get all values in a single list.
	 * Maintains that values are not repeated.
	 * @param forClass The Class of the field to complete
	 * @param forField The field to complete
	 * @param prefix The prefix that must be matched
	 * @param parameters The parameter string
	 * @param starting The object record to start from.  Only valid on repeatable data sources.
	 * @param spanning Maximum number of records to return
	 * @param tx The parent transaction.  Required for JSQL field completion
	 * @return The results by key
	 * @throws IOException If class or field is missing
	 */
	public static SubList<CompleteResults> getCompletionsFor(Class<?> forClass,String forField,String prefix,String parameters,int starting,int spanning,Transaction tx) throws IOException {
		// A null prefix becomes empty, which the constructor then turns into null.
		if (prefix == null)
			prefix = "";
		if (forClass == null || forField == null) {
			throw new IOException("Expected both class and field");
		}
		// The registry is built on first use and reused for as long as the class is loaded.
		if (completersByKey == null) {
			completersByKey = new HashMap<Object,List<Class<?>>>();
			List<Class<Completer>> possibleCompleters = ResourceValue.loadRegisteredClasses(Completer.class);
			for (Class<? extends Completer> curr: possibleCompleters) {
				if (curr.isAnnotationPresent(Deprecated.class)) {
					log.info("Ingoring deprecated completer: " + curr.getName());
					continue;
				} else if (!curr.isAnnotationPresent(Completes.class)) {
					log.error("---\n\nThe required @Completes annotation is missing from: " + curr.getName() + "!\nThis completer will not be used until this issue is resolved.\n\n---");
					continue;
				}
				Completes ann = curr.getAnnotation(Completes.class);
				// Key format "class:field", e.g. "com.example.Person:name"; the lookup below
				// builds the same string, so only the exact class name matches, not a superclass.
				String cacheKey = ann.forClass().getName() + ":" + ann.forField();
				List<Class<?>> completers = completersByKey.get(cacheKey);
				if (completers == null) {
					completers = new ArrayList<Class<?>>();
					completersByKey.put(cacheKey, completers);
				}
				completers.add(curr);
			}
			if (log.isDebugEnabled()) {
				SortedSet<Object> sorted = new TreeSet<Object>();
				sorted.addAll(completersByKey.keySet());
				String msg = "";
				for (Object currKey: sorted) {
					msg += currKey + "\n";
					SortedSet<String> classNames = new TreeSet<String>();
					for (Class<?> completerClass: completersByKey.get(currKey)) {
						classNames.add(completerClass.getName());
					}
					for (String className: classNames) {
						msg += "\t" + className + "\n";
					}
				}
				log.debug("loaded completers:\n" + msg);
			}
		}
		String cacheKey = forClass.getName() + ":" + forField;
		Map<Object,List<Completer>> runningCompletersByKey;
		// Inside a request, completers still running for the same class and field in this session
		// are cancelled before new ones start. Outside a request a throwaway map is used and
		// nothing is cancelled.
		if (RequestHandlerThread.isCurrent()) {
			HttpSession sess = RequestHandlerThread.getSession();
			runningCompletersByKey = (Map<Object, List<Completer>>) sess.getAttribute(SESS_RUNNING_COMPLETERS);
			if (runningCompletersByKey == null) {
				runningCompletersByKey = new HashMap<Object,List<Completer>>();
				sess.setAttribute(SESS_RUNNING_COMPLETERS, runningCompletersByKey);
			}
			List<Completer> running = runningCompletersByKey.get(cacheKey);
			if (running != null) {
				for (Completer curr: running) {
					curr.cancel();
				}
				runningCompletersByKey.remove(cacheKey);
			}
		} else {
			runningCompletersByKey = new HashMap<Object,List<Completer>>();
		}
		// Keyed by upper-cased term, so terms differing only in case merge into one entry, and the
		// TreeMap yields entries sorted by that key.
		Map<String,CompleteResults> results = new TreeMap<String, CompleteResults>();
		List<Completer> toRun = new ArrayList<Completer>();
		JSQLFieldCompleter completer = null;
		// The JSQL completer runs only with a transaction and a field marked @JSQLComplete; it
		// goes first in toRun, so it wins ties in the merge.
		if (tx != null) {
			try {
				ReflectionCache cache = ReflectionCache.getCache(forClass);
				Field f = cache.getField(forField);
				if (f != null && f.isAnnotationPresent(JSQLComplete.class)) {
					completer = new JSQLFieldCompleter(forClass,forField,prefix,parameters,tx);
				}
			} catch (Exception e) {
				log.warn("Error creating JSQLFieldCompleter",e);
			}
		}
		if (completer != null) {
			toRun.add(completer);
		}
		if (completersByKey.containsKey(cacheKey)) {
			List<Class<?>> fieldCompleters = completersByKey.get(cacheKey);
			if (log.isDebugEnabled()) {
				String msg = "";
				for (Class<?> curr: fieldCompleters) {
					if (msg.length() != 0)
						msg += ",";
					msg += curr.getName();
				}
				log.debug("Will complete: " + forClass.getName() + "." + forField + " with: " + msg);
			}
			for (Class<?> curr: fieldCompleters) {
				ReflectionCache cache = ReflectionCache.getCache(curr);
				cache.setUseAccessibility();
				Completer newInst;
				try {
					// Each registered completer needs a (String, String) constructor taking prefix
					// and parameters; one that fails to construct is logged and skipped.
					newInst = (Completer) cache.construct(new Class<?>[] {String.class,String.class},new Object[] {prefix,parameters});
					toRun.add(newInst);
				} catch (Throwable e) {
					log.warn("Error instantiating a: " + curr.getName() + ".",e);
				}
			}
		}
		// Registered so a later request in the same session can cancel these; removed and closed in
		// finally however the loop ends, so those not run out (limit reached, error) are released.
		runningCompletersByKey.put(cacheKey, toRun);
		try {
			CompoundResultIterator iter = new CompoundResultIterator(toRun);
			int currPos = 0;
			// spanning -1 means no limit; the limit counts distinct terms, not raw results.
			while ((spanning == -1 || results.size() < spanning) && iter.hasNext()) {
				CompleteResult currR = iter.next();
				// The first starting raw results are read but not kept, duplicates included; e.g.
				// starting 3 skips positions 0 to 2.
				if (starting <= 0 || currPos >= starting) {
					String key = currR.getTerm().toUpperCase();
					if (results.containsKey(key)) {
						CompleteResults existing = results.get(key);
						// A result with a key moves to the front as primary; one without a key is
						// appended.
						if (currR.key != null) {
							existing.setPrimaryKey(currR);
						} else {
							existing.addKey(currR);
						}
					} else {
						results.put(key,new CompleteResults(currR));
					}
					// Cleared after grouping; the group keeps the text, so getTerm on this result
					// now returns null.
					currR.display = null;
				}
				currPos++;
			}
		} finally {
			runningCompletersByKey.remove(cacheKey);
			for (Completer curr: toRun)
				curr.close();
		}
		return new ArraySubList<CompleteResults>(results.values(), starting);
	}
}
