/*
 * Stand-in for the ETL engine's GreedyURLClassLoader: a URL class loader that looks for classes
 * in its own URLs before asking its parent (child first), so libraries of a job take precedence
 * over the server's; the JDK's java.* and javax.* classes still come from the parent.
 */
package org.jetel.util.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class GreedyURLClassLoader extends URLClassLoader {

	static {
		ClassLoader.registerAsParallelCapable();
	}

	public GreedyURLClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (name.startsWith("java.") || name.startsWith("javax.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	@Override
	public URL getResource(String name) {
		URL url = findResource(name);
		return url != null ? url : super.getResource(name);
	}
}
