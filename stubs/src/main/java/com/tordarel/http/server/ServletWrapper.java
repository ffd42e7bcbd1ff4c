/*
 * Stand-in for the maker's embedded HTTP server library: ServletWrapper, a servlet with its URL
 * mapping and the filters that run before it, in order.
 */
package com.tordarel.http.server;

import javax.servlet.Filter;
import javax.servlet.Servlet;

public class ServletWrapper {

	private final Servlet servlet;
	private final String path;
	private final Filter[] filters;

	public ServletWrapper(Servlet servlet, String path) {
		this(servlet, path, new Filter[0]);
	}

	/**
	 * @param path servlet mapping, e.g. "/api/*" or an exact path
	 */
	public ServletWrapper(Servlet servlet, String path, Filter[] filters) {
		this.servlet = servlet;
		this.path = path;
		this.filters = filters != null ? filters.clone() : new Filter[0];
	}

	public Servlet getServlet() {
		return servlet;
	}

	public String getPath() {
		return path;
	}

	public Filter[] getFilters() {
		return filters.clone();
	}

	@Override
	public String toString() {
		return path + " -> " + servlet.getClass().getName();
	}
}
