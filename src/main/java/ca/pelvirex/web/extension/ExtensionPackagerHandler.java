/*
 * Generates accessor source code when a package is built. It takes every registered extension
 * method from ExtensionManager's shared per-namespace lists and drops those whose declaring class
 * has no source in the local tree. It then groups the rest by declaring class. For each package
 * namespace it writes a DynamicPackageExtensionAccessor, and for each class a
 * Dynamic<ClassName>Accessor, all extending ExtensionAccessor. dynRoot is set from the argument
 * first because createAccessor and the writes depend on it.
 */
package ca.pelvirex.web.extension;

import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.packager.PackagerHandlerImpl;
import ca.pelvirex.java.source.ClassSource;
import ca.pelvirex.java.source.ConstructorSource;
import ca.pelvirex.java.source.JavadocSource;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class ExtensionPackagerHandler extends PackagerHandlerImpl {

    private static final Logger log = Logger.getLogger(ExtensionPackagerHandler.class);
    private FileArgument srcDirArg;
    private File dynRoot;

    public ExtensionPackagerHandler(Packager pkgr) {
        super(pkgr);
    }

    @Override
    public Integer getPriority() {
        return 90;
    }

    @Override
    public void specifyArguments(ArgumentSpecification spec) {
        srcDirArg = (FileArgument) spec.specArg("--dynamic-source-dir", "Location for dynamically created source code.", File.class);
        // The default is a relative path, so it resolves against the working directory.
        srcDirArg.setInstanceValue("src/dynamic");
        srcDirArg.setMustBeDirectory();
    }

    @Override
    public void onBuildPackage(ArgumentContext ctx) throws Throwable {

        dynRoot = srcDirArg.getFileValue(ctx);

        Map<String, List<ExtensionMethodSpecification>> methodsByNS = ExtensionManager.getAllExtensionMethodsByNamespace();

        for (String ns : methodsByNS.keySet()) {
            List<ExtensionMethodSpecification> mSpecs = methodsByNS.get(ns);

            //Pare away source definitions not found in local directory tree
            List<ExtensionMethodSpecification> toRemove = new ArrayList<ExtensionMethodSpecification>();
            for (ExtensionMethodSpecification ems : mSpecs) {
                // Only classes whose source lies under a source root of this tree (src/main/java, or
                // <top folder>/src/main/java) keep their methods, so no accessors are written for
                // extensions whose source is elsewhere.
                String srcFile = "src/main/java/" + ems.getDeclaringClass().getName().replace(".", "/") + ".java";
                boolean local = new File(srcFile).exists();
                // For the class a.b.Foo, this checks ./src/main/java/a/b/Foo.java and then the
                // same path under every entry of the working directory, such as
                // ./web/src/main/java/a/b/Foo.java.
                for (File top : new File(".").listFiles()) local |= new File(top, srcFile).exists();
                if (!local) {
                    toRemove.add(ems);
                }
            }
            // mSpecs is the list cached in ExtensionManager, so the removal also changes what
            // later callers of getAllExtensionMethodsByNamespace get.
            mSpecs.removeAll(toRemove);
        }

        Map<Class<?>, List<ExtensionMethodSpecification>> methodsByClass = new HashMap<Class<?>, List<ExtensionMethodSpecification>>();

        for (String ns : methodsByNS.keySet()) {
            List<ExtensionMethodSpecification> mSpecs = methodsByNS.get(ns);
            for (ExtensionMethodSpecification ems : mSpecs) {
                // Each method is listed under both its package and class namespaces, and this name
                // check keeps it once per class. Because it compares names only, later overloads
                // of a name already kept in a class are dropped from the class accessor.
                List<ExtensionMethodSpecification> cMethods = methodsByClass.get(ems.method.getDeclaringClass());
                if (cMethods == null) {
                    cMethods = new ArrayList<ExtensionMethodSpecification>();
                    methodsByClass.put(ems.method.getDeclaringClass(), cMethods);
                }

                //overriden methods duplicating
                //public class DerrivedExtension extends BaseExtension
                //BaseExtension has public getX...
                //DerrivedExtension overrides public getX()...
                //equal names, different classes, add only once
                boolean repeat = false;
                for (ExtensionMethodSpecification curr : cMethods) {
                    if (curr.getName().equals(ems.getName())) {
                        repeat = true;
                    }
                }
                if (!repeat) {
                    cMethods.add(ems);
                }
            }
        }

        List<String> wrote = new ArrayList<String>();
        for (String ns : methodsByNS.keySet()) {

            List<ExtensionMethodSpecification> mSpecs = methodsByNS.get(ns);
            if (mSpecs.size() > 0) {
                ExtensionMethodSpecification firstSpec = mSpecs.get(0);
                // Only the first spec is tested. Package namespaces such as "extension" for
                // ca.pelvirex.web.extension pass, while hyphenated class namespaces normally do
                // not.
                if (firstSpec.getDeclaringClass().getPackage().getName().endsWith(ns)) {

                    String pkgName = firstSpec.getDeclaringClass().getPackage().getName();
                    String cName = "DynamicPackageExtensionAccessor";

                    ClassSource src = createAccessor(pkgName, cName, mSpecs);

                    if (!dynRoot.exists()) {
                        dynRoot.mkdirs();
                    }
                    src.write(dynRoot);
                    wrote.add(src.getPackageName() + "." + src.getName());
                }
            }
        }

        for (Class<?> curr : methodsByClass.keySet()) {
            String pkgName = curr.getPackage().getName();
            // For example, class MenuExtension gets a DynamicMenuExtensionAccessor in its own
            // package.
            ClassSource src = createAccessor(pkgName, "Dynamic" + curr.getSimpleName() + "Accessor", methodsByClass.get(curr));
            src.write(dynRoot);
            wrote.add(src.getPackageName() + "." + src.getName());
        }


        if (!wrote.isEmpty()) {
            String msg = "Wrote " + wrote.size() + " dynamic classes\n";
            for (String curr : wrote) {
                msg += "\t" + curr + "\n";
            }
            log.info(msg);
        }
    }

    /**
     * ns is the last package segment, e.g. "ca.pelvirex.web.extension" gives "extension". Function
     * calls in every accessor made here go through this package namespace.
     */
    private ClassSource createAccessor(String pkgName, String cName, List<ExtensionMethodSpecification> methods) {
        String ns = pkgName;
        if (ns.contains(".")) {
            ns = ns.substring(ns.lastIndexOf(".") + 1);
        }
        ClassSource src = new ClassSource("public", pkgName + "." + cName);
        File outFile = new File(dynRoot, src.getFileName());
        // A stale generated file is removed first; the caller writes the new source later.
        if (outFile.exists()) {
            outFile.delete();
        }

        src.extendsClass(ExtensionAccessor.class);
        src.setJavadoc(new JavadocSource("Dynamically Generated.  Do not alter."));
        ConstructorSource constructor = src.defineConstructor(new Class[]{}, new String[]{}, "public");
        constructor.src = "super();";

        for (ExtensionMethodSpecification ems : methods) {
            // An element accessor always takes (context, extElem) and calls _execElement. That
            // call resolves the method from the element's node name, not from this spec. With a
            // return type of String, the body reads "return
            // (String)super._execElement(context,extElem);".
            if (ems.isElement()) {
                Class retClass = null;
                Argument ret = ems.getReturnArgument();
                if (ret != null) {
                    retClass = ret.getType();
                }

                // The Java method uses nonConflictingName, so suffixed names such as "get0" become
                // separate accessor methods.
                MethodSpecification accessorMethod = new MethodSpecification(ems.nonConflictingName, null);
                accessorMethod.specArg("context", null, XSLProcessorContext.class);
                accessorMethod.specArg("extElem", null, ElemExtensionCall.class);

                String body = "super._execElement(context,extElem);";

                if (retClass != null) {
                    accessorMethod.specReturnArgument(retClass);
                    src.addImport(retClass);
                    body = "return (" + retClass.getSimpleName() + ")" + body;
                }

                src.defineMethod(accessorMethod, retClass, body);
            } else {
                // A function accessor copies the parameters' names and types and forwards them in
                // an Object[]. For example, title(String page) in package a.b.extension gives
                // "return (String)super._execFunction(\"extension\",\"title\",new
                // Object[]{page});". The lookup uses ems.getName() in the package namespace.
                MethodSpecification accessorMethod = new MethodSpecification(ems.nonConflictingName, null);
                List<Argument> args = ems.getArguments();
                String params = "";
                for (Argument arg : args) {
                    accessorMethod.specArg(arg.getPrimaryName(), null, arg.getType());
                    if (params != "") {
                        params += ",";
                    }
                    params += arg.getPrimaryName();
                }
                // A non-element method always has a return value (see isElement), so
                // getReturnArgument() is non-null here.
                Class<?> returnType = ems.getReturnArgument().getType();

                String body = "return (" + returnType.getSimpleName() + ")super._execFunction(\""
                        + ns + "\",\"" + ems.getName() + "\",new Object[]{" + params + "});";

                src.defineMethod(accessorMethod, returnType, body);
            }
        }

        return src;
    }
}
