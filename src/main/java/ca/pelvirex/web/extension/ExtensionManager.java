/*
 * Builds a static registry of extension methods when the class is first initialised. Each concrete
 * registered Extension subclass has its public declared methods recorded under two namespaces. One
 * is the last segment of its package name; the other comes from its simple class name, split with
 * '-' by TextUtil.separateUpcases and then lowercased. Lookups by namespace and method name read
 * this map. getAllExtensionMethodsByNamespace builds per-namespace lists once and hands out those
 * same lists on every later call.
 */
package ca.pelvirex.web.extension;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.java.util.TextUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExtensionManager {

    /**
     * valueFromString converts only to String; for any other parameter type it logs a warning and
     * returns null.
     */
    public static class ParameterSpecification {

        public final Class<?> ofClass;
        public final String name;

        public ParameterSpecification(Class<?> pClass, String pName) {
            ofClass = pClass;
            name = pName;
        }

        public Object valueFromString(String aVal) {
            if (String.class.equals(ofClass)) {
                return aVal;
            }
            log.warn("Not handled: " + ofClass.getName());
            return null;
        }
    }
    public static final Logger log = Logger.getLogger(ExtensionManager.class);
    /**
     * Maps each namespace to its methods, keyed by registered name. The map is filled only during
     * static initialisation.
     */
    private static Map<String, Map<String, ExtensionMethodSpecification>> methodInfoByNameByNS = new HashMap<String, Map<String, ExtensionMethodSpecification>>();

    static {
        loadExtensions();
    }

    private static void loadExtensions() {
        List<Class<Extension>> extClasses = ResourceValue.loadRegisteredClasses(Extension.class);

        for (Class<?> extClass : extClasses) {
            int cMods = extClass.getModifiers();
            // Abstract classes and interfaces are skipped, so Extension itself never contributes
            // methods.
            if (Modifier.isAbstract(cMods) || Modifier.isInterface(cMods)) {
                continue;
            }
            //package
            Package pkg = extClass.getPackage();
            // The package namespace is the last package segment, e.g. "ca.pelvirex.web.extension"
            // gives "extension". A class with no package gets no package namespace.
            String pns = null;
            if (pkg != null) {
                pns = pkg.getName();
                int pos = pns.lastIndexOf(".");
                if (pos > -1) {
                    pns = pns.substring(pos + 1);
                }
            }
            //class
            String cns = TextUtil.separateUpcases(extClass.getSimpleName(), "-").toLowerCase();
            //cache method info
            String[] nss = new String[]{pns, cns};
            for (String ns : nss) {
                if (ns == null) {
                    continue;
                }
                ReflectionCache cache = ReflectionCache.getCache(extClass);
                Method[] methods = cache.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.isAnnotationPresent(ClassSpecification.Ignore.class)) {
                        continue;
                    }
                    int mMods = method.getModifiers();
                    if (Modifier.isPublic(mMods)) {
                        Map<String, ExtensionMethodSpecification> mis = methodInfoByNameByNS.get(ns);
                        if (mis == null) {
                            mis = new HashMap<String, ExtensionMethodSpecification>();
                            methodInfoByNameByNS.put(ns, mis);
                        }
                        String mName = method.getName();
                        int count = 0;
                        // Name clashes within a namespace, from overloads or same-named methods of
                        // other classes in one package, get numeric suffixes. The first method
                        // keeps "get", the next becomes "get0", then "get1". Which method wins
                        // depends on the order getDeclaredMethods returns them in.
                        while (mis.containsKey(mName)) {
                            mName = method.getName() + (count++);
                        }
                        try {
                            ExtensionMethodSpecification mInfo = new ExtensionMethodSpecification(mName, method);
                            mis.put(mName, mInfo);
                        } catch (SpecificationException e) {
                            // A method whose specification fails is logged and left out, and its
                            // candidate name stays free for later methods.
                            log.warn("Error creating specification for extension: " + ns + ":" + mName
                                    + " from: " + method.getDeclaringClass().getName() + "." + method.getName(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a fresh list, which is empty when the namespace is unknown.
     */
    public List<ExtensionMethodSpecification> getExtensionMethods(String forNamespace) {
        List<ExtensionMethodSpecification> results = new ArrayList<ExtensionMethodSpecification>();
        Map<String, ExtensionMethodSpecification> mByName = methodInfoByNameByNS.get(forNamespace);
        if (mByName != null) {
            results.addAll(mByName.values());
        }
        return results;
    }
    /**
     * Built on the first call from the registry as it stands then. The lists inside are returned
     * directly, so a caller that changes them, as ExtensionPackagerHandler does with removeAll,
     * changes what every later caller sees.
     */
    private static HashMap<String, List<ExtensionMethodSpecification>> allExtensionMethodsByNamespace;

    public static Map<String, List<ExtensionMethodSpecification>> getAllExtensionMethodsByNamespace() {
        if (allExtensionMethodsByNamespace == null) {
            allExtensionMethodsByNamespace = new HashMap<String, List<ExtensionMethodSpecification>>();
            for (String k : methodInfoByNameByNS.keySet()) {
                Map<String, ExtensionMethodSpecification> v = methodInfoByNameByNS.get(k);
                allExtensionMethodsByNamespace.put(k, new ArrayList<ExtensionMethodSpecification>(v.values()));
            }
        }
        return allExtensionMethodsByNamespace;
    }

    /**
     * An unknown namespace or method raises NullPointerException with a message, rather than
     * returning null.
     */
    public static ExtensionMethodSpecification getExtensionMethodSpecification(String ns, String mName) {
        Map<String, ExtensionMethodSpecification> methodsByName = methodInfoByNameByNS.get(ns);
        if (methodsByName == null) {
            throw new NullPointerException("Could not find extension namespace: " + ns);
        }
        ExtensionMethodSpecification spec = methodsByName.get(mName);
        if (spec == null) {
            throw new NullPointerException("Could not find method: " + mName + " in namespace: " + ns);
        }
        return spec;
    }

    /**
     * For a known namespace, this is the shared cached list. For an unknown one, it is a new empty
     * list.
     */
    public static List<ExtensionMethodSpecification> getExtensionMethodsByNamespace(String ns) {
        List<ExtensionMethodSpecification> results = getAllExtensionMethodsByNamespace().get(ns);
        if (results == null) {
            results = new ArrayList<ExtensionMethodSpecification>();
        }
        return results;
    }

    public static List<String> getNamespaces() {
        return new ArrayList<String>(methodInfoByNameByNS.keySet());
    }
}
