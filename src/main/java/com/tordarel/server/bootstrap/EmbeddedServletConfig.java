/*
 * Holds a servlet name, the given context and init parameters set in code, and returns them
 * through the ServletConfig getters. Parameters sit in a LinkedHashMap, so getInitParameterNames
 * lists them in the order they were first set, and setting a name again replaces its value without
 * moving it.
 */
package com.tordarel.server.bootstrap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Servlet configuration for running the server application without a servlet container (see
 * EmbeddedServerDemo): a name, the embedded context and init parameters set in code.
 */
public class EmbeddedServletConfig implements ServletConfig {

	private final ServletContext servletContext;
	private final String servletName;
	private final Map<String, String> initParameters = new LinkedHashMap<>();

	public EmbeddedServletConfig(ServletContext servletContext) {
		// Without a given name the servlet is called "embedded".
		this(servletContext, "embedded");
	}

	public EmbeddedServletConfig(ServletContext servletContext, String servletName) {
		this.servletContext = servletContext;
		this.servletName = servletName;
	}

	/**
	 * Unlike ServletContext.setInitParameter, this overwrites a value already set.
	 */
	public void setInitParameter(String name, String value) {
		initParameters.put(name, value);
	}

	@Override
	public String getServletName() {
		return servletName;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		// The enumeration walks the live key set, so adding a parameter while a caller walks it
		// can throw ConcurrentModificationException.
		return Collections.enumeration(initParameters.keySet());
	}
}
