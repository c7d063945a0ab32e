/*
 * Implements the package service: the listing comes from UIPackageManager, while single lookups
 * parse package.xml from the servlet HTML base on every call, so getComponent reloads the whole
 * package each time.
 */
package ca.pelvirex.web.dev.ui;

import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.web.dev.PackageInfo;
import ca.pelvirex.web.servlet.ServletRunner;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.io.TransformerError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@Publish
public class UIPackageServiceImpl implements UIPackageService
{

	private static final Logger log = Logger
			.getLogger(UIPackageServiceImpl.class);

	@Override
	public List<PackageInfo> getPackages()
	{
		List<PackageInfo> infos = new ArrayList<PackageInfo>();
		List<UIPackage> pkgs = UIPackageManager.getAll();
		for (UIPackage pkg : pkgs)
		{
			infos.add(new PackageInfo(pkg));
		}
		return infos;
	}

	@Override
	public UIPackage getPackage(String name) throws TransformerError,
			IOException
	{
		// The name must be a single path segment: any name containing ".." or "/" is rejected with
		// a SecurityException before a path is built.
		if (name.contains("..") || name.contains("/"))
			throw new SecurityException("bad name: " + name
					+ ".  Don't you have something better to do?");
		String fn = ServletRunner.htmlBase() + "/_lib/" + name + "/package.xml";
		URL res = ResourceManager.getResource(fn);
		// A missing descriptor surfaces as FileNotFoundException carrying the looked-up path.
		if (res == null) throw new FileNotFoundException(fn);
		// The package is built straight from the XML descriptor via ClassTransformer, not taken
		// from UIPackageManager.
		return (UIPackage) (new ClassTransformer(UIPackage.class)).from(res
				.openStream(), true);
	}

	@Override
	public Component getComponent(String packageName, String componentName)
			throws TransformerError, IOException
	{
		UIPackage pkg = getPackage(packageName);
		return pkg.getComponent(componentName);
	}
}
