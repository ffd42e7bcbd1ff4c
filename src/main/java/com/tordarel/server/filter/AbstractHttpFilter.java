package com.tordarel.server.filter;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This abstract class encapsulates access to the servlet context object and
 * to {@link ServerFacade} in order to make it simpler to extend.
 */
public abstract class AbstractHttpFilter extends HttpFilterBase {
	
	/**
	 * Servlet context of current application. It is set by {@link FilterConfig}
	 * in init method of this filter. It can be {@code null}, if
	 * filter wasn't initialized.
	 */
	protected ServletContext servletContext;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The parent init runs first so its setup is complete before this filter keeps its own
		// reference to the servlet context.
		super.init(filterConfig);
		this.servletContext = filterConfig.getServletContext();
	}
	
	/**
	 * Obtains and returns {@link WebApplicationContext} from Spring utility
	 * class. Current servlet context must be set before calling this method.
	 * 
	 * @return {@link WebApplicationContext}
	 */
	protected WebApplicationContext getWebAppContext() {
		// Spring returns null here when no root web application context is registered in the
		// servlet context, so callers must handle that case.
		return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
	}
	
	/**
	 * Get bean of the given name and type from Spring context.
	 */
	protected <T> T getContextBean(String name, Class<T> requiredType) {
		// Throws NullPointerException if no web application context exists, and a Spring exception
		// if the bean is missing or has another type.
		return getWebAppContext().getBean(name, requiredType);
	}
	
	/**
	 * Returns {@link ServerFacade} instance stored in Spring application
	 * context. Servlet container context must be set before calling this
	 * method.
	 * 
	 * @return {@link ServerFacade}
	 */
	protected ServerFacade getServerFacade() {
		return getContextBean("serverFacade", ServerFacade.class);
	}
	
	/**
	 * Returns servlet container context stored by init method.
	 * 
	 * @return {@link ServletContext} or {@code null}
	 */
	protected ServletContext getServletContext() {
		return servletContext;
	}
	
}
