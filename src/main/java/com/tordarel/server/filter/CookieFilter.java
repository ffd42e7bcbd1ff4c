package com.tordarel.server.filter;

import com.tordarel.server.web.gui.CookieBean;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter initializes the {@link CookieBean} with the request's cookies
 * before the request is passed on.
 */
public class CookieFilter extends AbstractHttpFilter {
	
	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// Runs on every request before the chain, so downstream code sees this request's cookies.
		// getCookies may return null when the request has none.
		getCookieBean().init(req.getCookies());
		chain.doFilter(req, resp);
	}
	
	private CookieBean getCookieBean() {
		return getContextBean("cookieBean", CookieBean.class);
	}
	
}
