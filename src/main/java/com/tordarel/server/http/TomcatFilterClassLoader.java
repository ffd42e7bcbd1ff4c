package com.tordarel.server.http;

import org.jetel.util.classloader.FilterClassLoader;

/**
 * Class loader that filters out Tomcat server packages. An instance of this class
 * is used as one of the parents of the class loader created by {@link TomcatFactoryProvider}.
 */
public class TomcatFilterClassLoader extends FilterClassLoader {

	private static final String TOMCAT_PACKAGE = "org.apache.tomcat";

	/**
	 * @param parent parent class loader
	 */
	public TomcatFilterClassLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected boolean proceed(String name) {
		return !name.startsWith(TOMCAT_PACKAGE);
	}
}
