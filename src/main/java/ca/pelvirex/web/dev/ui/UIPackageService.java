/*
 * Published service contract for UI packages: list package summaries, load one package by name, or
 * fetch a single component of a named package.
 */
package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.dev.PackageInfo;
import ca.pelvirex.xml.io.TransformerError;

import java.io.IOException;
import java.util.List;

@Publish
public interface UIPackageService extends Service
{
	public List<PackageInfo> getPackages();

	public UIPackage getPackage(String name) throws TransformerError,
			IOException;

	public Component getComponent(String packageName, String componentName)
			throws TransformerError, IOException;
}
