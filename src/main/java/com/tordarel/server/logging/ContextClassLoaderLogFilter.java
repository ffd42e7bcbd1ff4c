package com.tordarel.server.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Lets through only JUL records logged by threads whose context class loader is the given one
 * (the web application's) or a loader below it, so a JVM-wide handler forwards only this
 * application's records.
 */
public class ContextClassLoaderLogFilter implements Filter {

	private final ClassLoader classLoader;

	public ContextClassLoaderLogFilter(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		// A thread with no context loader, or one outside this loader's hierarchy, is rejected.
		for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl == classLoader) {
				return true;
			}
		}
		return false;
	}
}
