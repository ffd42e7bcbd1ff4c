/*
 * Stand-in for the ETL engine's FilterClassLoader: hands on to its parent only the classes and
 * resources of the included packages (all, when none are included) that are not in an excluded
 * package; the JDK's own java.* classes always pass. Subclasses may decide by proceed(String).
 */
package org.jetel.util.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterClassLoader extends ClassLoader {

	private final ClassLoader filteredParent;
	private final List<String> includedPackages = new CopyOnWriteArrayList<>();
	private final List<String> excludedPackages = new CopyOnWriteArrayList<>();

	public FilterClassLoader(ClassLoader parent) {
		super(null);
		this.filteredParent = parent;
	}

	public void addIncludedPackages(String[] packages) {
		Collections.addAll(includedPackages, packages);
	}

	public void addExcludedPackages(String[] packages) {
		Collections.addAll(excludedPackages, packages);
	}

	private static boolean inPackage(String name, String pkg) {
		return name.equals(pkg) || name.startsWith(pkg + ".") || name.startsWith(pkg.replace('.', '/') + "/");
	}

	/** Whether the class (or resource) of the name may be loaded from the parent. */
	protected boolean proceed(String name) {
		for (String pkg : excludedPackages) {
			if (inPackage(name, pkg)) {
				return false;
			}
		}
		if (includedPackages.isEmpty()) {
			return true;
		}
		for (String pkg : includedPackages) {
			if (inPackage(name, pkg)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (name.startsWith("java.")) {
			return super.loadClass(name, resolve);
		}
		if (filteredParent == null || !proceed(name)) {
			throw new ClassNotFoundException(name);
		}
		Class<?> c = filteredParent.loadClass(name);
		if (resolve) {
			resolveClass(c);
		}
		return c;
	}

	@Override
	public URL getResource(String name) {
		return filteredParent != null && proceed(name) ? filteredParent.getResource(name) : null;
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return filteredParent != null && proceed(name) ? filteredParent.getResources(name) : Collections.emptyEnumeration();
	}
}
