package com.tordarel.server.worker.commons.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the HTTP filters: keeps the filter configuration and hands HTTP requests to
 * {@link #doFilter(HttpServletRequest, HttpServletResponse, FilterChain)}; other requests pass
 * through unchanged.
 */
public abstract class HttpFilterBase implements Filter {

	private FilterConfig filterConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Both must be HTTP types; the casts pick the abstract overload at compile time.
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
		} else {
			// Non-HTTP requests bypass the subclass entirely.
			chain.doFilter(request, response);
		}
	}

	/**
	 * Filters one HTTP request; the implementation calls the chain to let the request go on.
	 */
	public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

	@Override
	public void destroy() {
		// Clearing the configuration makes getInitParameter return null after destroy.
		filterConfig = null;
	}

	/**
	 * @return the configuration given on init, {@code null} before
	 */
	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	/**
	 * @return the init parameter of the filter, {@code null} when not set or before init
	 */
	public String getInitParameter(String name) {
		// Null both before init and after destroy.
		return filterConfig != null ? filterConfig.getInitParameter(name) : null;
	}
}
