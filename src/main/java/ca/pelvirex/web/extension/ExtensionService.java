/*
 * Declares a published service that reports the extension namespaces and the method specifications
 * within them. NamespaceSpecifications pairs a namespace with its specifications, and at
 * construction works out whether the namespace is a package namespace.
 */
package ca.pelvirex.web.extension;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

import java.util.List;

@Publish
public interface ExtensionService extends Service {

    @Publish
    public List<String> getNamespaces();

    @Publish
    public List<NamespaceSpecifications> getAllExtensions();

    @Publish
    public List<ExtensionMethodSpecification> getExtensions(String namespace);

    public static class NamespaceSpecifications {

        public final String namespace;
        @XMLNodeType("attribute")
        public final boolean isPackageExtensions;
        public final List<ExtensionMethodSpecification> specs;

        public NamespaceSpecifications(String namespace, List<ExtensionMethodSpecification> specs) {
            this.namespace = namespace;
            this.specs = specs;
            // Must run after specs and namespace are assigned, because the check reads both.
            this.isPackageExtensions = isPackageExtensions();
        }

        /**
         * True only when the list is non-empty and every declaring class's package name ends with
         * the namespace. For example, "extension" with classes in ca.pelvirex.web.extension gives
         * true, while an empty list gives false.
         */
        private boolean isPackageExtensions() {
            if (specs.size() > 0) {
                boolean allInPackage = true;
                for (ExtensionMethodSpecification spec : specs) {
                    if (!spec.getDeclaringClass().getPackage().getName().endsWith(namespace)) {
                        allInPackage = false;
                        break;
                    }
                }
                if (allInPackage) {
                    return true;
                }
            }
            return false;
        }
    }
}
