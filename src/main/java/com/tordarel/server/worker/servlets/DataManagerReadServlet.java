/*
 * Extends the sandbox DataManagerReadServlet so the servlet context comes from the constructor,
 * not the parent, and the servlet name is fixed.
 */
package com.tordarel.server.worker.servlets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.servlet.ServletContext;

public class DataManagerReadServlet extends com.tordarel.server.api.sandbox.DataManagerReadServlet {

	private static final long serialVersionUID = 1L;
	
	@SuppressFBWarnings
	private transient ServletContext servletContext;

	public DataManagerReadServlet(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getServletName() {
		return "dataManagerReadServlet";
	}
}
