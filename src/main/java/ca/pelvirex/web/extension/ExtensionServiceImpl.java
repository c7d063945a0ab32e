/*
 * Exposes extension metadata by handing each call to the static ExtensionManager, keeping no state
 * of its own. getAllExtensions regroups the manager's namespace-to-methods map into one
 * NamespaceSpecifications entry per namespace.
 */
package ca.pelvirex.web.extension;

import ca.pelvirex.java.resource.Publish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Publish 
public class ExtensionServiceImpl implements ExtensionService {

	@Override
	public List<String> getNamespaces() {
		return ExtensionManager.getNamespaces();
	}

	@Override
	public List<ExtensionService.NamespaceSpecifications> getAllExtensions() {
		List<ExtensionService.NamespaceSpecifications> results = new ArrayList<NamespaceSpecifications>();
		Map<String, List<ExtensionMethodSpecification>> methodsByNS = ExtensionManager.getAllExtensionMethodsByNamespace();
		// Results follow the map's key iteration order, and an empty map gives an empty list.
		for (String ns : methodsByNS.keySet()) {
			results.add(new NamespaceSpecifications(ns, methodsByNS.get(ns)));
		}
		return results;
	}

	@Override
	public List<ExtensionMethodSpecification> getExtensions(String namespace) {
		return ExtensionManager.getExtensionMethodsByNamespace(namespace);
	}

}
