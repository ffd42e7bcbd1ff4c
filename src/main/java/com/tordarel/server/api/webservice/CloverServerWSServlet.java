/*
 * Hands each HTTP request to a JAX-WS WSServletDelegate, which it looks up on every request in the
 * servlet context attribute com.sun.xml.ws.server.http.servletDelegate. init stores the
 * ServletConfig that all four handlers use for that lookup. init also fetches the serverFacade
 * bean, so the servlet fails to start if there is no Spring root web application context or no
 * such bean. POST and GET print any exception and wrap it in a ServletException.
 */
package com.tordarel.server.api.webservice;

import com.tordarel.server.facade.api.ServerFacade;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

public class CloverServerWSServlet extends HttpServlet {

	private static final long serialVersionUID = 654873554679L;
	/**
	 * Set in init; every handler passes it to getDelegate.
	 */
	private ServletConfig servletConfig;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		this.servletConfig = servletConfig;
		ServerFacade serverFacade = (ServerFacade) WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean("serverFacade");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		try {
			getDelegate(servletConfig).doPost(req, resp, getServletContext());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ServletException(ex);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		try {
			WSServletDelegate wsServletDelegate = getDelegate(servletConfig);
			// getEndpoint is called on every registered adapter before the delegate answers the
			// GET.
			for (ServletAdapter servletAdapter : wsServletDelegate.adapters) {
				servletAdapter.getEndpoint();
			}
			wsServletDelegate.doGet(req, resp, getServletContext());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ServletException(ex);
		}
	}
	
	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		// Unlike POST and GET, PUT and DELETE catch nothing, so a missing delegate surfaces as a
		// bare NullPointerException.
		getDelegate(servletConfig).doPut(req, resp, getServletContext());
	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		getDelegate(servletConfig).doDelete(req, resp, getServletContext());
	}
	
	/**
	 * Returns null when the attribute is absent; POST and GET then wrap the resulting
	 * NullPointerException in a ServletException.
	 */
	protected WSServletDelegate getDelegate(ServletConfig servletConfig) { 
		return (WSServletDelegate) servletConfig.getServletContext().getAttribute(
				"com.sun.xml.ws.server.http.servletDelegate");
	}

}
