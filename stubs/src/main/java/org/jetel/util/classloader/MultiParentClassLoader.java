/*
 * Stand-in for the ETL engine's MultiParentClassLoader: a class loader with several parents,
 * asked in turn until one has the class or resource. The primary parent is asked first or,
 * when primaryFirst is false, after the others.
 */
package org.jetel.util.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultiParentClassLoader extends ClassLoader {

	private final List<ClassLoader> parents = new ArrayList<>();

	public MultiParentClassLoader(ClassLoader primaryParent, boolean primaryFirst, ClassLoader[] otherParents) {
		super(null);
		if (primaryFirst && primaryParent != null) {
			parents.add(primaryParent);
		}
		if (otherParents != null) {
			for (ClassLoader parent : otherParents) {
				if (parent != null) {
					parents.add(parent);
				}
			}
		}
		if (!primaryFirst && primaryParent != null) {
			parents.add(primaryParent);
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (ClassLoader parent : parents) {
			try {
				return parent.loadClass(name);
			} catch (ClassNotFoundException e) {
				// not in this parent, try the next one
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name) {
		for (ClassLoader parent : parents) {
			URL url = parent.getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		Set<URL> result = new LinkedHashSet<>();
		for (ClassLoader parent : parents) {
			result.addAll(Collections.list(parent.getResources(name)));
		}
		return Collections.enumeration(result);
	}
}
