/*
 * Keeps Argument objects in the order they were added. Every specArg overload ends in the Type
 * overload, which picks IntegerArgument, FileArgument, ClassArgument or plain Argument by the raw
 * class and appends the result. createArgumentContext reads a command line as name tokens, each
 * followed by a value unless the argument is unary. It then checks that every required argument
 * was given, but skips this when help was asked for. getUsage lists the same arguments in the same
 * order, with aliases, defaults and descriptions.
 */
package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of arguments: the options of a command line or the parameters of a method. Parses
 * command lines into an ArgumentContext.
 */
public class ArgumentSpecification {

	private String name;
	private String description;
	private List<Argument> arguments = new ArrayList<Argument>();
	/**
	 * Set only by addHelpArg; while it is null, isHelpRequested is always false.
	 */
	private transient Argument helpArg;

	protected ArgumentSpecification() {
	}

	public ArgumentSpecification(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public Argument specArg(String name, String description) {
		return specArg(new String[] {name}, description);
	}

	public Argument specArg(String[] names, String description) {
		return specArg(names, description, String.class);
	}

	public Argument specArg(String name, String description, Class<?> type) {
		return specArg(new String[] {name}, description, type);
	}

	public Argument specArg(String[] names, String description, Class<?> type) {
		return specArg(names, description, (Type) type);
	}

	/**
	 * The default is kept as text: 8080 is stored as "8080". Integer.class reaches the Type
	 * overload and so yields an IntegerArgument.
	 */
	public Argument specArg(String[] names, String description, int defaultValue) {
		Argument a = specArg(names, description, Integer.class);
		a.setInstanceValue(String.valueOf(defaultValue));
		return a;
	}

	public Argument specArg(String name, String description, String defaultValue) {
		return specArg(new String[] {name}, description, defaultValue);
	}

	public Argument specArg(String[] names, String description, String defaultValue) {
		Argument a = specArg(names, description);
		a.setInstanceValue(defaultValue);
		return a;
	}

	/** Adds an argument of the given (possibly generic) type, picking the Argument kind by its class. */
	protected Argument specArg(String[] names, String description, Type type) {
		Class<?> c = Argument.rawClass(type);
		Argument a;
		// Both the wrapper and the primitive int get integer checking.
		if (c == Integer.class || c == int.class) {
			a = new IntegerArgument(names, description, type);
		} else if (c == File.class) {
			a = new FileArgument(names, description, type);
		} else if (c == Class.class) {
			a = new ClassArgument(names, description, type);
		} else {
			a = new Argument(names, description, type);
		}
		// The order of addition is the order of the usage text and of the required-argument check.
		arguments.add(a);
		return a;
	}

	/** Adds the switch --help, which asks for the usage. */
	public void addHelpArg() {
		// The argument is kept so isHelpRequested can find it later in a context.
		helpArg = specArg("--help", "Shows this help.");
		helpArg.setIsUnary();
	}

	public boolean isHelpRequested(ArgumentContext ctx) {
		return helpArg != null && helpArg.isProvided(ctx);
	}

	public ArgumentContext createArgumentContext(String[] args) throws ArgumentException {
		ArgumentContext ctx = new ArgumentContext();
		// Example trace for {"--port", "80", "--help"}: at i=0 "80" is taken as the value and i
		// skips to 2, then the unary --help is stored as "true".
		for (int i = 0; i < args.length; i++) {
			Argument a = getArgument(args[i]);
			if (a == null) throw new ArgumentException("Unknown argument: " + args[i]);
			String value = "true";
			if (!a.isUnary()) {
				// A name that takes a value cannot be the last token.
				if (i + 1 == args.length) throw new ArgumentException("No value given for: " + args[i]);
				value = args[i + 1];
				// The value is checked before it is stored, so a refused value stops parsing with
				// an ArgumentException.
				a.check(value);
			}
			ctx.addArgValue(new ArgumentValue(a, args[i], value));
			// Skips the token just used as a value. That token is never looked up as a name, even
			// when it starts with a dash.
			if (!a.isUnary()) i++;
		}
		// Asking for help skips the required-argument check, so --help given alone still yields a
		// context.
		if (isHelpRequested(ctx)) return ctx;
		for (Argument a : arguments) {
			if (a.isRequired() && !a.isProvided(ctx)) {
				throw new ArgumentException("Missing required argument: " + a.getPrimaryName());
			}
		}
		return ctx;
	}

	/** The argument with exactly this name or alias, or null. */
	public Argument getArgument(String argName) {
		// Names are compared exactly and case-sensitively. If two arguments share a name, the one
		// added first wins.
		for (Argument a : arguments) {
			for (String n : a.getNames()) {
				if (n.equals(argName)) return a;
			}
		}
		return null;
	}

	public String getUsage() {
		StringBuilder sb = new StringBuilder("Usage: java " + name + " [arguments]\n");
		if (description != null) sb.append(description).append('\n');
		for (Argument a : arguments) {
			sb.append("  ").append(String.join(", ", a.getNames()));
			if (!a.isUnary()) sb.append(" <value>");
			// A required argument shows no default, even when it has an instance value.
			if (a.isRequired()) sb.append("  (required)");
			else if (a.getInstanceValue() != null) sb.append("  (default: ").append(a.getInstanceValue()).append(')');
			if (a.getDescription() != null) sb.append("\n      ").append(a.getDescription());
			sb.append('\n');
		}
		return sb.toString();
	}

	public List<Argument> getArguments() {
		return arguments;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
