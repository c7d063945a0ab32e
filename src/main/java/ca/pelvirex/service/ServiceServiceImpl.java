package ca.pelvirex.service;

import ca.pelvirex.java.spec.ServiceSpecification;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ServiceServiceImpl implements ServiceService {
	private static final String[] SOURCE_ROOTS = {"src", "src/java", "src/main/java"};

	public List<ServiceSpecification> listServices() {
		return LocalServices.getInstance().listServices();
	}

	/**
	 * The source of the service interface, else of its Impl, under src/, src/java/ or src/main/java/
	 * of the working directory or of a folder in it.
	 */
	public static File getSourceFileForServiceClass(Class<?> serviceClass) throws FileNotFoundException {
		List<File> bases = new ArrayList<File>();
		bases.add(new File("."));
		File[] dirs = new File(".").listFiles(File::isDirectory);
		if (dirs != null) bases.addAll(List.of(dirs));
		for (String name : new String[] {serviceClass.getName(), serviceClass.getName() + "Impl"}) {
			for (File base : bases) {
				for (String root : SOURCE_ROOTS) {
					File f = new File(base, root + "/" + name.replace('.', '/') + ".java");
					if (f.isFile()) return f;
				}
			}
		}
		throw new FileNotFoundException("No source for: " + serviceClass.getName());
	}
}
