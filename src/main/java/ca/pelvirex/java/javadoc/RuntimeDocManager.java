package ca.pelvirex.java.javadoc;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class documentation at run time. Comments are not kept in class files, so it gives what
 * reflection shows: the public methods with their parameter names, return and exception types.
 */
public class RuntimeDocManager {
	private static final Map<String, ClassInfo> infos = new ConcurrentHashMap<String, ClassInfo>();

	/**
	 * A class that cannot be loaded gives an info with only its name.
	 */
	public static ClassInfo getClassInfo(String className) {
		return infos.computeIfAbsent(className, RuntimeDocManager::describe);
	}

	private static ClassInfo describe(String className) {
		ClassInfo info = new ClassInfo(className);
		try {
			Method[] methods = Class.forName(className, false, Thread.currentThread().getContextClassLoader()).getMethods();
			java.util.Arrays.sort(methods, Comparator.comparing(Method::getName));
			for (Method m : methods) {
				if (m.getDeclaringClass() == Object.class) continue;
				ClassInfo.MethodInfo mi = new ClassInfo.MethodInfo();
				mi.name = m.getName();
				mi.returnType = m.getGenericReturnType().getTypeName();
				for (Parameter p : m.getParameters()) {
					mi.params.add(p.getParameterizedType().getTypeName() + " " + p.getName());
				}
				for (Class<?> e : m.getExceptionTypes()) {
					mi.exceptions.add(e.getName());
				}
				info.methods.add(mi);
			}
		} catch (ClassNotFoundException | LinkageError e) {
			info.comment = "Class not found: " + className;
		}
		return info;
	}
}
