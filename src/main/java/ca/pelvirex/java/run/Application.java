package ca.pelvirex.java.run;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentException;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import org.apache.log4j.Logger;

/**
 * Base of the command-line programs. A subclass sets {@code mainClass} to itself in a static block,
 * so that {@code java Subclass args} runs it through the inherited {@link #main(String[])}.
 */
public abstract class Application {

	protected static Class<?> mainClass;
	protected static Logger log = Logger.getLogger(Application.class);

	private final String description;

	/** Specifies the arguments once, so that subclass constructors can use the Argument fields. */
	protected Application(String description) {
		this.description = description;
		createSpecification();
	}

	public static void main(String[] args) {
		try {
			Application app = (Application) mainClass.getDeclaredConstructor().newInstance();
			System.exit(app.run(args));
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

	private ArgumentSpecification createSpecification() {
		ArgumentSpecification spec = new ArgumentSpecification(getClass().getName(), description);
		specifyArguments(spec);
		spec.addHelpArg();
		return spec;
	}

	/**
	 * Specifies the arguments again (now with the subclass's fields set), parses args and runs.
	 * @return 0 on success and for --help, 1 on a command-line error (usage printed), -1 on failure
	 */
	public int run(String[] args) {
		LogManager.loadLogging();
		ArgumentSpecification spec = createSpecification();
		try {
			ArgumentContext ctx = spec.createArgumentContext(args);
			if (spec.isHelpRequested(ctx)) {
				System.out.print(spec.getUsage());
				return 0;
			}
			run(ctx);
			return 0;
		} catch (ArgumentException e) {
			System.err.println(e.getMessage());
			System.err.print(spec.getUsage());
			return 1;
		} catch (Throwable t) {
			log.error("Error running " + getClass().getName(), t);
			return -1;
		}
	}

	protected abstract void run(ArgumentContext ctx) throws Throwable;

	protected void specifyArguments(ArgumentSpecification spec) {
	}

	public String getDescription() {
		return description;
	}
}
