/*
 * Rewrites compiled class files in place so that the listed classes implement PersistentObject.
 * main reads the names from the folder's list and skips each one that has no class file or already
 * carries the marker attribute. A class gets the state field and methods only when no superclass
 * is listed or already a PersistentObject; then its field accesses are rewritten, and it is marked
 * and written back. Listed subclasses inherit the state from that topmost class.
 */
package ca.pelvirex.repository.util;

import ca.pelvirex.java.resource.ResourceValue;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.AttributeInfo;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;

/**
 * Build step, run by the pom on the compiled classes: makes the classes named in
 * {@code <folder>/META-INF/persistent-classes} PersistentObjects. The topmost listed class of a
 * hierarchy gets the interface, a synthetic transient field for its ObjectState and the methods;
 * in every listed class, reading a field of object type first loads it if it is still lazy. Classes
 * done already, or not built, are left alone.
 */
public class Enhancer {
	private static final String PO = "ca.pelvirex.repository.util.PersistentObject";
	private static final String STATE = "ca.pelvirex.repository.util.ObjectState";
	private static final String FIELD = "jsql$state";
	private static final String MARK = "ca.pelvirex.Persistent";

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		File list = new File(dir, "META-INF/persistent-classes");
		if (!list.isFile()) {
			return;
		}
		Set<String> names = new LinkedHashSet<String>(ResourceValue.readNames(list.toURI().toURL()));
		ClassPool pool = new ClassPool(true);
		// The folder goes first so its freshly compiled classes are found before any copies on the
		// class loader's path.
		pool.insertClassPath(dir.getPath());
		pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
		CtClass po = pool.get(PO);
		int done = 0;
		for (String name : names) {
			if (!new File(dir, name.replace('.', '/') + ".class").isFile()) {
				System.out.println("[enhancer] not built, left out: " + name);
				continue;
			}
			CtClass cc = pool.get(name);
			// The marker attribute makes a second run skip the class instead of adding the field
			// and methods twice.
			if (cc.getClassFile().getAttribute(MARK) != null) {
				continue;
			}
			if (!hasListedSuperclass(cc, names, po)) {
				addState(cc, pool, po);
			}
			instrument(cc, names, po);
			cc.getClassFile().addAttribute(new AttributeInfo(cc.getClassFile().getConstPool(), MARK, new byte[0]));
			cc.writeFile(dir.getPath());
			done++;
		}
		System.out.println("[enhancer] " + done + " persistent classes enhanced in " + dir);
	}

	private static boolean hasListedSuperclass(CtClass cc, Set<String> names, CtClass po) throws NotFoundException {
		for (CtClass s = cc.getSuperclass(); s != null; s = s.getSuperclass()) {
			// A superclass that already implements PersistentObject counts too, so a subclass does
			// not declare a second state field.
			if (names.contains(s.getName()) || s.subtypeOf(po)) {
				return true;
			}
		}
		return false;
	}

	private static void addState(CtClass cc, ClassPool pool, CtClass po) throws Exception {
		if (!cc.subtypeOf(po)) {
			cc.addInterface(po);
		}
		CtField f = new CtField(pool.get(STATE), FIELD, cc);
		f.setModifiers(Modifier.PRIVATE | Modifier.TRANSIENT);
		f.getFieldInfo().setAccessFlags(f.getFieldInfo().getAccessFlags() | AccessFlag.SYNTHETIC);
		cc.addField(f);
		// getKey answers null until a state object is attached.
		add(cc, "public Object getKey() { if (" + FIELD + " == null) return null; return " + FIELD + ".key; }");
		add(cc, "public boolean remove() { return ca.pelvirex.repository.Repo.remove(this); }");
		add(cc, "public void fetchField(String f) { " + STATE + ".fetch(this, $1); }");
		add(cc, "public " + STATE + " jsqlState() { return " + FIELD + "; }");
		add(cc, "public void jsqlState(" + STATE + " s) { " + FIELD + " = $1; }");
	}

	/** Adds the method unless the class declares it. */
	private static void add(CtClass cc, String src) throws CannotCompileException {
		CtMethod m = CtNewMethod.make(src, cc);
		for (CtMethod d : cc.getDeclaredMethods()) {
			// Name and JVM signature both have to match, so an overload with other parameters does
			// not stop the generated method from being added.
			if (d.getName().equals(m.getName()) && d.getSignature().equals(m.getSignature())) {
				return;
			}
		}
		cc.addMethod(m);
	}

	private static void instrument(CtClass cc, final Set<String> names, final CtClass po) throws CannotCompileException {
		cc.instrument(new ExprEditor() {
			@Override
			public void edit(FieldAccess a) throws CannotCompileException {
				String sig = a.getSignature();
				// Only instance accesses of reference or array type outside constructors are
				// wrapped; primitives, Strings and the state field itself are passed over.
				if (a.isStatic() || a.where() instanceof CtConstructor || a.getFieldName().equals(FIELD)
						|| !(sig.startsWith("L") || sig.startsWith("[")) || sig.equals("Ljava/lang/String;")) {
					return;
				}
				try {
					CtClass owner = a.getField().getDeclaringClass();
					// Fields declared by unlisted, non-persistent classes, or whose declaring
					// class cannot be found, keep their plain access.
					if (!names.contains(owner.getName()) && !owner.subtypeOf(po)) {
						return;
					}
				} catch (NotFoundException e) {
					return;
				}
				String f = "\"" + a.getFieldName() + "\"";
				if (a.isReader()) {
					// $0 is the object whose field is accessed: touch loads the field first if it
					// is still pending, and written drops it from the pending fields before
					// $proceed stores the new value.
					a.replace("{ " + STATE + ".touch($0, " + f + "); $_ = $proceed(); }");
				} else {
					a.replace("{ " + STATE + ".written($0, " + f + "); $proceed($$); }");
				}
			}
		});
	}
}
