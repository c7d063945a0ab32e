package ca.pelvirex.java.spec;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.ArgumentValue;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * A method as a specification: one argument per parameter, named after the Java parameter (the
 * build compiles with -parameters), and the return value.
 */
public class MethodSpecification extends ArgumentSpecification {

	/** The method specified; null for a specification made by name. */
	public transient Method method;
	private Argument returnArgument;
	/** Written to XML for the language bindings. */
	@GetMethod("getSignature")
	private transient String signature;
	@GetMethod("getSimpleSignature")
	private transient String simpleSignature;

	protected MethodSpecification() {
	}

	public MethodSpecification(Method method) throws SpecificationException {
		super(method.getName(), null);
		this.method = method;
		try {
			for (Parameter p : method.getParameters()) {
				specArg(new String[] {p.getName()}, null, p.getParameterizedType());
			}
			if (method.getReturnType() != void.class) {
				returnArgument = new Argument(new String[] {"return"}, null, method.getGenericReturnType());
			}
		} catch (TypeNotPresentException | LinkageError e) {
			throw new SpecificationException("Cannot specify " + method, e);
		}
	}

	public MethodSpecification(String name, String description) {
		super(name, description);
	}

	public void specReturnArgument(Class<?> returnType) {
		returnArgument = new Argument(new String[] {"return"}, null, returnType);
	}

	/** @return null when the method returns nothing */
	public Argument getReturnArgument() {
		return returnArgument;
	}

	public boolean hasReturnValue() {
		return returnArgument != null;
	}

	public Class<?> getDeclaringClass() {
		return method == null ? null : method.getDeclaringClass();
	}

	/** The name and full parameter type names, e.g. "login(java.lang.String,java.lang.String)". */
	public String getSignature() {
		return signature(false);
	}

	/** The name and simple parameter type names, e.g. "login(String,String)". */
	public String getSimpleSignature() {
		return signature(true);
	}

	private String signature(boolean simple) {
		StringBuilder sb = new StringBuilder(getName()).append('(');
		List<Argument> args = getArguments();
		for (int i = 0; i < args.size(); i++) {
			Class<?> t = args.get(i).getType();
			sb.append(i > 0 ? "," : "").append(simple ? t.getSimpleName() : t.getTypeName());
		}
		return sb.append(')').toString();
	}

	/** The values in parameter order; text is converted to the parameter type, a missing primitive is 0/false. */
	public Object[] getArgumentValues(ArgumentContext ctx) {
		List<Argument> args = getArguments();
		Object[] values = new Object[args.size()];
		for (int i = 0; i < values.length; i++) {
			Argument a = args.get(i);
			ArgumentValue v = ctx.getArgValue(a);
			Object val = v == null ? null : v.getValue();
			if (val instanceof String && a.getType() != String.class && a.getType() != Object.class) {
				try {
					val = FieldMappingImpl.getTypeValueFromString(a.getType(), (String) val);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException("No such class for " + a.getPrimaryName() + ": " + val, e);
				}
			}
			if (val == null && a.getType().isPrimitive()) {
				val = Array.get(Array.newInstance(a.getType(), 1), 0);
			}
			values[i] = val;
		}
		return values;
	}

	/** Calls the method on target; an exception of the method is thrown as itself. */
	public Object invoke(Object target, ArgumentContext ctx) throws Throwable {
		try {
			return method.invoke(target, getArgumentValues(ctx));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
