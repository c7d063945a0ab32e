/*
 * Builds the source text of one Java class from parts. Parts are added through the define, extend
 * and implement calls, and each type passed in is recorded as an import and written by its simple
 * name. toString then writes it all out in order: package, sorted imports, javadoc, declaration,
 * fields, constructors and methods; write saves that text at the package path under a root
 * directory.
 */
package ca.pelvirex.java.source;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.util.IOUtil;

/**
 * Builds the Java source of one class. Types are written by simple name and imported.
 */
public class ClassSource {
	private final String modifiers;
	private final String packageName;
	private final String name;
	private String superClass;
	private final List<String> interfaces = new ArrayList<String>();
	/**
	 * TreeSet keeps imports sorted and free of duplicates.
	 */
	private final Set<String> imports = new TreeSet<String>();
	private JavadocSource javadoc;
	private final List<String> fields = new ArrayList<String>();
	private final List<ConstructorSource> constructors = new ArrayList<ConstructorSource>();
	private final List<String> methods = new ArrayList<String>();

	/**
	 * @param className the fully qualified name
	 */
	public ClassSource(String modifiers, String className) {
		this.modifiers = modifiers;
		int dot = className.lastIndexOf('.');
		// E.g. "a.b.C" gives package "a.b" and name "C"; "C" has no dot, so dot is -1, the package
		// is empty and substring(0) is the whole name.
		this.packageName = dot < 0 ? "" : className.substring(0, dot);
		this.name = className.substring(dot + 1);
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	/**
	 * The path relative to a source root, e.g. a/b/C.java.
	 */
	public String getFileName() {
		// With an empty package the file sits directly under the root, e.g. "C.java".
		return (packageName.isEmpty() ? "" : packageName.replace('.', '/') + "/") + name + ".java";
	}

	public void extendsClass(Class<?> c) {
		superClass = typeName(c);
	}

	public void implementInterface(Class<?> c) {
		interfaces.add(typeName(c));
	}

	public void addImport(Class<?> c) {
		while (c.isArray()) c = c.getComponentType();
		// Primitives and anonymous or local classes, whose canonical name is null, get no import.
		if (c.isPrimitive() || c.getCanonicalName() == null) return;
		String pkg = c.getPackageName();
		// Top-level java.lang classes and top-level classes of this package need no import; nested
		// ones are imported by canonical name, e.g. java.util.Map.Entry, so that the simple name
		// "Entry" resolves.
		if (pkg.equals("java.lang") && c.getEnclosingClass() == null || pkg.equals(packageName) && c.getEnclosingClass() == null) return;
		imports.add(c.getCanonicalName());
	}

	private String typeName(Class<?> c) {
		addImport(c);
		// The simple name is only valid because addImport has just recorded the import.
		return c.getSimpleName();
	}

	public void setJavadoc(JavadocSource doc) {
		this.javadoc = doc;
	}

	public void defineField(String modifiers, Class<?> type, String name) {
		fields.add(modifiers + " " + typeName(type) + " " + name + ";");
	}

	public ConstructorSource defineConstructor(Class<?>[] paramTypes, String[] paramNames, String body) {
		String[] typeNames = new String[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			typeNames[i] = typeName(paramTypes[i]);
		}
		ConstructorSource con = new ConstructorSource(typeNames, paramNames, body);
		constructors.add(con);
		return con;
	}

	/**
	 * A public method named and typed after spec, throwing what spec's method declares.
	 * 
	 * @param returnType null for void
	 */
	public void defineMethod(MethodSpecification spec, Class<?> returnType, String body) {
		StringBuilder sb = new StringBuilder("public ");
		sb.append(returnType == null ? "void" : typeName(returnType)).append(' ').append(spec.getName()).append('(');
		List<Argument> args = spec.getArguments();
		for (int i = 0; i < args.size(); i++) {
			if (i > 0) sb.append(", ");
			sb.append(typeName(args.get(i).getType())).append(' ').append(args.get(i).getPrimaryName());
		}
		sb.append(')');
		// Only a specification built from a real method has exception types; one made by name gets
		// no throws clause.
		if (spec.method != null && spec.method.getExceptionTypes().length > 0) {
			sb.append(" throws ");
			Class<?>[] ex = spec.method.getExceptionTypes();
			for (int i = 0; i < ex.length; i++) {
				sb.append(i > 0 ? ", " : "").append(typeName(ex[i]));
			}
		}
		// Body lines carry two tabs and the closing brace sits at column 0; toString shifts that
		// brace in.
		methods.add(sb.append(" {\n").append(indent(body)).append("}").toString());
	}

	private static String indent(String body) {
		StringBuilder sb = new StringBuilder();
		// split drops trailing empty strings, so a body ending in a newline adds no blank line.
		for (String line : body.split("\n")) {
			sb.append("\t\t").append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Writes getFileName() under rootDir.
	 */
	public void write(File rootDir) throws IOException {
		IOUtil.write(toString(), new File(rootDir, getFileName()));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (!packageName.isEmpty()) sb.append("package ").append(packageName).append(";\n\n");
		for (String i : imports) {
			sb.append("import ").append(i).append(";\n");
		}
		sb.append('\n');
		// The javadoc text already ends in a newline, so the declaration starts on its own line.
		if (javadoc != null) sb.append(javadoc);
		sb.append(modifiers).append(" class ").append(name);
		if (superClass != null) sb.append(" extends ").append(superClass);
		if (!interfaces.isEmpty()) sb.append(" implements ").append(String.join(", ", interfaces));
		sb.append(" {\n");
		for (String f : fields) {
			sb.append('\t').append(f).append('\n');
		}
		for (ConstructorSource c : constructors) {
			sb.append("\n\tpublic ").append(name).append('(');
			for (int i = 0; i < c.typeNames.length; i++) {
				sb.append(i > 0 ? ", " : "").append(c.typeNames[i]).append(' ').append(c.paramNames[i]);
			}
			sb.append(") {\n").append(indent(c.src)).append("\t}\n");
		}
		for (String m : methods) {
			// Every body line begins with two tabs, so "\n}" matches only the method's final
			// brace, which gets one tab.
			sb.append("\n\t").append(m.replace("\n}", "\n\t}")).append('\n');
		}
		return sb.append("}\n").toString();
	}
}
