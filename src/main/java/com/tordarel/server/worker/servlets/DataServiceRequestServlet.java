/*
 * Extends DataServiceInputServlet so its servlet context is the one passed to the constructor and
 * its name is always "DataServiceRequestServlet".
 */
package com.tordarel.server.worker.servlets;

import com.tordarel.server.api.sandbox.DataServiceInputServlet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.servlet.ServletContext;

public class DataServiceRequestServlet extends DataServiceInputServlet {
	private static final long serialVersionUID = 1L;
	
	@SuppressFBWarnings
	private transient ServletContext servletContext;
	
	public DataServiceRequestServlet(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getServletName() {
		return "DataServiceRequestServlet";
	}
}
